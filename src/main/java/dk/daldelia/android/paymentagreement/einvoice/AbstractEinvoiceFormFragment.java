package dk.daldelia.android.paymentagreement.einvoice;

import android.app.Activity;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoice;

/**
 * Base class for fragments that view a form for editing and creating EFI agreements
 *
 */
public abstract class AbstractEinvoiceFormFragment extends AbstractTaskFragment {

    /** instance variable constants. */
    protected static final String DATA_EINVOICE = AbstractEinvoiceFormFragment.class.getName() + "DATA_EINVOICE";

    /** the callback. */
    protected Callback mListener;

    /**
     * The host activity must implement Callback; the cast throws ClassCastException on attach
     * otherwise, so a wrong host fails as soon as the fragment is added.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (Callback) activity;
    }

    /**
     * Update view.
     *
     * @param eInvoice the einvoice
     */
    public abstract void updateView(ValueObjectEinvoice eInvoice);

    /**
     * Fill bundle with new object.
     *
     * @return the bundle
     */
    protected static Bundle fillWithArguments() {
        Bundle args = new Bundle();
        // A fresh empty einvoice is stored so that create and edit forms read the same argument
        // key and never see a missing value.
        args.putSerializable(DATA_EINVOICE, new ValueObjectEinvoice());
        return args;
    }

    /**
     * Fill bundle with existing object.
     *
     * @param eInvoice the e invoice
     *
     * @return the bundle
     */
    protected static Bundle fillWithArguments(ValueObjectEinvoice eInvoice) {
        Bundle args = new Bundle();
        // The given object is stored as is; a null eInvoice is put under the key and read back as
        // null.
        args.putSerializable(DATA_EINVOICE, eInvoice);
        return args;
    }

    /**
     * The callback interface that needs to be implemented by the parent.
     */
    protected interface Callback {

        /**
         * Email address clicked.
         *
         * @param emailAddress the email address
         */
        void onEmailAddressClicked(String emailAddress);

        /**
         * Phone number clicked.
         *
         * @param phoneNumber the phone number
         */
        void onPhoneNumberClicked(String phoneNumber);

        /**
         * E invoice updated.
         *
         * @param einvoiceId the e invoice id
         */
        void onEinvoiceUpdated(String einvoiceId);

    }

}
