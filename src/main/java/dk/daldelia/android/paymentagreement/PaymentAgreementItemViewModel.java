/*
 * Serializable model for one row of the agreement list: a view type, an agreement type, a text and
 * a description, plus an optional agreement. The text is the only field that can change after
 * construction.
 */
package dk.daldelia.android.paymentagreement;

import dk.daldelia.android.paymentagreement.model.PaymentAgreement;

import java.io.Serializable;

public class PaymentAgreementItemViewModel implements Serializable {
    private final int mViewType;
    private final String mAgreementType;
    private String mText, mDescription;
    private final PaymentAgreement mPaymentAgreement;

    public PaymentAgreementItemViewModel(int viewType, String agreementType, String text, String description) {
        // Leaves the agreement null, so callers of getPaymentAgreement must handle rows built this
        // way.
        this(viewType, agreementType, text, description, null);
    }

    public PaymentAgreementItemViewModel(int viewType, String agreementType, String text, String description, PaymentAgreement paymentAgreement) {
        mViewType = viewType;
        mAgreementType = agreementType;
        mText = text;
        mDescription = description;
        mPaymentAgreement = paymentAgreement;
    }

    public int getViewType() {
        return mViewType;
    }

    public String getText() {
        return mText;
    }

    public void setText(String title) {
        mText = title;
    }

    public String getAgreementType() {
        return mAgreementType;
    }

    public String getDescription() {
        return mDescription;
    }

    public PaymentAgreement getPaymentAgreement() {
        return mPaymentAgreement;
    }
}
