/*
 * Runs a paged giro payment wizard with a fixed page order that is shortened when the payment
 * already carries an invoice. The adapter builds its page list once, from the payment at creation,
 * and afterwards only reads it, so count, lookup, creation and the last-page test all agree on the
 * same list. Fragment callbacks write the receiver account, OCR and messages into the shared
 * payment object. The OCR and receiver message inputs are kept exclusive: a non-empty receiver
 * message disables an existing OCR fragment, and a non-empty OCR disables an existing receiver
 * message field.
 */
package dk.daldelia.android.payment.giro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.MessageFragment;
import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.wizard.AbstractTextFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class GiroEditActivitySE extends AbstractGiroEditActivity implements
        ReceiverAccountFragment.Callback, GiroReceiverOCRFragment.Callback {

    /**
     * Full order before any removal. Invoice payments drop entries from a copy of this array,
     * never from the array itself.
     */
    private static final GiroPage[] ALL_PAGES = new GiroPage[] {GiroPage.SENDER_ACCOUNT, GiroPage.AMOUNT,
            GiroPage.DATE, GiroPage.SENDER_MESSAGE, GiroPage.RECEIVER_ACCOUNT, GiroPage.RECEIVER_OCR,
            GiroPage.RECEIVER_MESSAGE};

    public static Intent newInstance(Context context,
                                     Payment<PaymentResourceCreditorPaymentCard> paymentVO, GiroPage page,
                                     EditMode editMode) {
        // Builds an explicit intent for this activity and hands it to the inherited overload that
        // takes an Intent.
        return newInstance(new Intent(context, GiroEditActivitySE.class), paymentVO, page, editMode);
    }

    /**
     * Package-visible shorthand that always uses EditMode.New.
     */
    static Intent newInstance(Context context,
                              Payment<PaymentResourceCreditorPaymentCard> paymentVO, GiroPage page) {
        return newInstance(context, paymentVO, page, EditMode.New);
    }

    @Override
AbstractGiroAdapter getNewAdapter(EditMode editMode) {
        return new GiroAdapter();
    }

    @Override
    public void onTextChanged(AbstractTextFragment fragment, String text,
                              boolean valid) {
        // Text from the registered sender message fragment goes to the debtor resource, and any
        // other text fragment is treated as the receiver message. If no sender message fragment is
        // registered, the comparison with null is false, so the text lands in the creditor
        // resource.
        if (fragment == getAdapter().getFragment(GiroPage.SENDER_MESSAGE)) {
            getPaymentVO().getDebtorResource().setMessage(text);
        } else {
            getPaymentVO().getCreditorResource().setMessage(text);

            GiroReceiverOCRFragment receiverAccountFragment = (GiroReceiverOCRFragment) getAdapter()
                    .getFragment(GiroPage.RECEIVER_OCR);
            if (receiverAccountFragment != null) {
                // Disable OCR if a message has been entered
                receiverAccountFragment.setEnabled(TextUtils.isEmpty(text));
            }
        }
    }

    @Override
    public void onToAccountSelected() {
        nextPage();
    }

    @Override
    public void onToAccountChanged(String account, String name,
                                   CreditorType type) {
        // Records the chosen account as a payment-card creditor with its type, id and name. It
        // then passes the new type to an existing OCR fragment.
        PaymentCard information = getPaymentVO();
        information.getCreditorResource().setPaymentResourceType(
                PaymentResourceType.PAYMENT_CARD);
        information.getCreditorResource().setCreditorType(type);
        information.getCreditorResource().setId(account);
        information.getCreditorResource().setCreditorName(name);

        GiroReceiverOCRFragment receiverAccountFragment = (GiroReceiverOCRFragment) getAdapter()
                .getFragment(GiroPage.RECEIVER_OCR);
        if (receiverAccountFragment != null) {
            receiverAccountFragment.setGiroType(type);
        }
    }

    @Override
    public void onReceiverOCRChanged(String ocr) {
        // The OCR is stored as the creditor resource's debtor identifier.
        getPaymentVO().getCreditorResource().setDebtorIdentifier(ocr);

        ReceiverMessageFragmentSE fragment = (ReceiverMessageFragmentSE) getAdapter()
                .getFragment(GiroPage.RECEIVER_MESSAGE);
        // Same rule as at creation: the receiver message text is editable only while the OCR is
        // empty.
        if (fragment != null) {
            fragment.setEditTextEnabled(TextUtils.isEmpty(ocr));
        }
    }

    @Override
    public void onDone() {
        nextPage();
    }

    private class GiroAdapter extends AbstractGiroAdapter {

        /**
         * Built once in the constructor, so later edits to the payment do not add or remove pages.
         */
        private final List<GiroPage> pages;

        public GiroAdapter() {
            // The copy into a new ArrayList is needed because Arrays.asList returns a fixed-size
            // list whose remove throws UnsupportedOperationException.
            pages = new ArrayList<>(Arrays.asList(ALL_PAGES));
            PaymentCard information = getPaymentVO();
            // With no payment or no invoice, all seven pages stay. With an invoice, the receiver
            // account and OCR pages go, and a non-empty debtor identifier also removes the
            // receiver message. That leaves four pages (SENDER_ACCOUNT, AMOUNT, DATE,
            // SENDER_MESSAGE); an empty identifier leaves five, ending in RECEIVER_MESSAGE.
            if (information != null && information.getInvoice() != null) {
                pages.remove(GiroPage.RECEIVER_ACCOUNT);
                pages.remove(GiroPage.RECEIVER_OCR);

                if (!TextUtils.isEmpty(information.getCreditorResource()
                        .getDebtorIdentifier())) {
                    pages.remove(GiroPage.RECEIVER_MESSAGE);
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret;
            PaymentCard information = getPaymentVO();
            // Resolved through getPage against the trimmed list, so a position past its end throws
            // IndexOutOfBoundsException.
            switch (getPage(position)) {
                case SENDER_ACCOUNT:
                    ret = WizardAccountFragment.newInstance(information.getDebtorResource().getId());
                    return addPage(ret, GiroPage.SENDER_ACCOUNT);
                case AMOUNT:
                    ret = AmountFragment.newInstance(information.getAmount().getValue(),
                            information.getDebtorResource().getId());
                    return addPage(ret, GiroPage.AMOUNT);
                case RECEIVER_ACCOUNT:
                    ret = ReceiverAccountFragment
                            .newInstance(information.getCreditorResource().getId(),
                                    information.getCreditorResource().getCreditorName(),
                                    information.getCreditorResource().getCreditorType());
                    return addPage(ret, GiroPage.RECEIVER_ACCOUNT);
                case RECEIVER_OCR:
                    ret = GiroReceiverOCRFragment
                            .newInstance(
                                    information.getCreditorResource()
                                            .getCreditorType(),
                                    information.getCreditorResource()
                                            .getDebtorIdentifier(),
                                    TextUtils.isEmpty(information
                                            .getCreditorResource().getId()));
                    return addPage(ret, GiroPage.RECEIVER_OCR);
                case RECEIVER_MESSAGE:
                    // The message field starts enabled only when no OCR is set, matching
                    // onReceiverOCRChanged.
                    ret = ReceiverMessageFragmentSE.newInstance(
                            TextUtils.isEmpty(information.getCreditorResource().getDebtorIdentifier()), information.getCreditorResource().getMessage());
                    return addPage(ret, GiroPage.RECEIVER_MESSAGE);
                case SENDER_MESSAGE:
                    ret = MessageFragment.newInstance(information
                                    .getDebtorResource().getMessage(),
                            getString(R.string.giro_senderMessage_placeholder), 30,
                            true);
                    return addPage(ret, GiroPage.SENDER_MESSAGE);
                case DATE:
                    // With no payment date yet, the date page opens on the current date and time.
                    ret = GiroDateFragment.newInstance(information
                            .getPaymentDate() == null ? new Date()
                            : information.getPaymentDate().toDate());
                    return addPage(ret, GiroPage.DATE);
                default:
                    throw new IllegalStateException(String.format(
                            "Position %d is not supported", position));
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        int getPagePos(GiroPage page) {
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i) == page) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        protected GiroPage getPage(int position) {
            return pages.get(position);
        }

        @Override
        boolean isLastPage(Fragment fragment) {
            Bundle bundle = fragment.getArguments();
            Serializable page = bundle.getSerializable(DATA_PAGE);
            // The final entry of the page list counts as last, whichever pages were removed.
            return pages.get(pages.size() - 1) == page;
        }

    }

    @Override
    public boolean isLastPage(Fragment fragment) {
        // Delegates to the adapter's check against its own page list.
        return adapter.isLastPage(fragment);
    }

    @Override
    public boolean isFirstPage(Fragment fragment) {
        // Identity check against the fragment registered for position 0, which is SENDER_ACCOUNT
        // because that page is never removed.
        return adapter.getRegisteredFragment(0) == fragment;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
