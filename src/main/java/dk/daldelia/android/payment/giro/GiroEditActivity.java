/*
 * Runs a paged wizard for entering a giro payment, where the sequence of pages depends on the
 * payment's creditor type. A static table maps each supported creditor type to its ordered pages.
 * The inner adapter keeps no list of its own and reads the current creditor type from the shared
 * payment object on every call, so count, page lookup and fragment creation all follow whichever
 * type is set at that moment. Callbacks from the page fragments write user input back into that
 * payment and push dependent values into sibling fragments that already exist.
 */
package dk.daldelia.android.payment.giro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.MessageFragment;
import dk.daldelia.android.sharedpayment.model.PaymentCard;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GiroEditActivity extends AbstractGiroEditActivity implements GiroTypeFragment.Callback,
        GiroReferenceNoFragment.CallBack, GiroReceiverAccountFragment.CallBack {
    /**
     * Ordered page lists per creditor type. For a type missing from this table, mapPages.get
     * returns null, so any adapter method that indexes or measures the result fails with a
     * NullPointerException. The types with a reference page (GIRO04, GIRO15, FI71, FI75) show it
     * between the type choice and the receiver account.
     */
    private static final Map<CreditorType, GiroPage[]> mapPages = new HashMap<>();
    static {
        // GIRO01 and FI73 have no reference page but end with a receiver message. GIRO04, GIRO15
        // and FI71 end with the sender message. FI75 has both and is the only list with eight
        // pages; the others have seven.
        mapPages
                .put(CreditorType.GIRO01, new GiroPage[] { GiroPage.SENDER_ACCOUNT, GiroPage.GIRO_TYPE,
                        GiroPage.GIRO_RECEIVER_ACCOUNT, GiroPage.AMOUNT, GiroPage.DATE, GiroPage.SENDER_MESSAGE,
                        GiroPage.RECEIVER_MESSAGE });
        mapPages
                .put(CreditorType.GIRO04,

                        new GiroPage[] { GiroPage.SENDER_ACCOUNT, GiroPage.GIRO_TYPE, GiroPage.GIRO_REFERANCE_NO,
                                GiroPage.GIRO_RECEIVER_ACCOUNT, GiroPage.AMOUNT, GiroPage.DATE,
                                GiroPage.SENDER_MESSAGE });
        mapPages
                .put(CreditorType.GIRO15,

                        new GiroPage[] { GiroPage.SENDER_ACCOUNT, GiroPage.GIRO_TYPE, GiroPage.GIRO_REFERANCE_NO,
                                GiroPage.GIRO_RECEIVER_ACCOUNT, GiroPage.AMOUNT, GiroPage.DATE,
                                GiroPage.SENDER_MESSAGE });
        mapPages
                .put(CreditorType.FI71,

                        new GiroPage[] { GiroPage.SENDER_ACCOUNT, GiroPage.GIRO_TYPE, GiroPage.GIRO_REFERANCE_NO,
                                GiroPage.GIRO_RECEIVER_ACCOUNT, GiroPage.AMOUNT, GiroPage.DATE,
                                GiroPage.SENDER_MESSAGE });
        mapPages
                .put(CreditorType.FI73,

                        new GiroPage[] { GiroPage.SENDER_ACCOUNT, GiroPage.GIRO_TYPE, GiroPage.GIRO_RECEIVER_ACCOUNT,
                                GiroPage.AMOUNT, GiroPage.DATE, GiroPage.SENDER_MESSAGE,
                                GiroPage.RECEIVER_MESSAGE });
        mapPages
                .put(CreditorType.FI75,

                        new GiroPage[] { GiroPage.SENDER_ACCOUNT, GiroPage.GIRO_TYPE, GiroPage.GIRO_REFERANCE_NO,
                                GiroPage.GIRO_RECEIVER_ACCOUNT, GiroPage.AMOUNT, GiroPage.DATE,
                                GiroPage.SENDER_MESSAGE, GiroPage.RECEIVER_MESSAGE });

    }

    /**
     * Builds an explicit intent for this activity and hands it, with the payment, start page and
     * edit mode, to the inherited overload that takes an Intent.
     */
    public static Intent newInstance(Context context,
            Payment<PaymentResourceCreditorPaymentCard> paymentVO, GiroPage page, EditMode editMode) {
        return newInstance(new Intent(context, GiroEditActivity.class), paymentVO, page, editMode);
    }

    /**
     * Shorthand that always opens the wizard in EditMode.New.
     */
    public static Intent newInstance(Context context,
            Payment<PaymentResourceCreditorPaymentCard> paymentVO, GiroPage page) {
        return newInstance(context, paymentVO, page, EditMode.New);
    }

    @Override
AbstractGiroAdapter getNewAdapter(EditMode editMode) {
        return new GiroAdapter();
    }

    @Override
    public void onDone() {
        nextPage();
    }

    @Override
    public void onCreditorTypeChanged(CreditorType type) {
        PaymentCard properties = getPaymentVO();
        properties.getCreditorResource().setCreditorType(type);

        GiroReferenceNoFragment referanceNoFragment = (GiroReferenceNoFragment) getAdapter()
                .getFragment(GiroPage.GIRO_REFERANCE_NO);
        if (referanceNoFragment != null) {
            referanceNoFragment.setSecondaryValue(type);
        }

        GiroReceiverAccountFragment receiverAccountFragment = (GiroReceiverAccountFragment) getAdapter()
                .getFragment(GiroPage.GIRO_RECEIVER_ACCOUNT);
        if (receiverAccountFragment != null) {
            receiverAccountFragment.setSecondaryValue(type, properties.getCreditorResource().getDebtorIdentifier());
        }

        // Dropping the cached fragments and notifying makes the pager ask again for count and
        // items under the new type. For example, switching from GIRO01 to FI75 inserts the
        // reference page and grows the list from 7 to 8.
        getAdapter().clearMap();
        getAdapter().notifyDataSetChanged();

        nextPage();
    }

    @Override
    public void onReferenceNoChanged(String text) {
        PaymentCard properties = getPaymentVO();
        // An empty reference is stored as null, so the payment never holds "" as debtor
        // identifier. The receiver fragment is still given the raw text, which may be "".
        if (text != null && text.equals("")) {
            properties.getCreditorResource().setDebtorIdentifier(null);
        } else {
            properties.getCreditorResource().setDebtorIdentifier(text);
        }

        GiroReceiverAccountFragment receiverAccountFragment = (GiroReceiverAccountFragment) getAdapter()
                .getFragment(GiroPage.GIRO_RECEIVER_ACCOUNT);
        if (receiverAccountFragment != null) {
            receiverAccountFragment.setSecondaryValue(properties.getCreditorResource().getCreditorType(), text);
        }
    }

    @Override
    public void onReceiverAccountChanged(String receiverAccount) {
        // The receiver account is stored as the creditor resource's id.
        getPaymentVO().getCreditorResource().setId(receiverAccount);
    }

    private class GiroAdapter extends AbstractGiroAdapter {

        private GiroAdapter() {
            super();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret;
            PaymentCard properties = getPaymentVO();
            // The position indexes the current type's array, so a position at or past its length
            // throws ArrayIndexOutOfBoundsException. Each case builds its fragment from the
            // payment's current values and registers it through addPage under its page key.
            switch (mapPages.get(properties.getCreditorResource().getCreditorType())[position]) {
                case SENDER_ACCOUNT:
                    ret = WizardAccountFragment.newInstance(properties.getDebtorResource().getId());
                    return addPage(ret, GiroPage.SENDER_ACCOUNT);
                case AMOUNT:
                    ret = AmountFragment.newInstance(properties.getAmount().getValue(),
                            properties.getDebtorResource().getId());
                    return addPage(ret, GiroPage.AMOUNT);
                case GIRO_RECEIVER_ACCOUNT:
                    // The pay-id is the reference, the creditor id the receiver account.
                    ret = GiroReceiverAccountFragment
                            .newInstance(properties.getCreditorResource().getCreditorType(),
                                    properties.getCreditorResource().getDebtorIdentifier(),
                                    properties.getCreditorResource().getId());
                    return addPage(ret, GiroPage.GIRO_RECEIVER_ACCOUNT);
                case GIRO_REFERANCE_NO:
                    ret = GiroReferenceNoFragment
                            .newInstance(properties.getCreditorResource().getCreditorType(),
                                    properties.getCreditorResource().getDebtorIdentifier());
                    return addPage(ret, GiroPage.GIRO_REFERANCE_NO);
                case RECEIVER_MESSAGE:
                    // The receiver message limit comes from the creditor type, while the sender
                    // message below has a fixed limit of 30.
                    ret = MessageFragment.newInstance(properties.getCreditorResource().getMessage(),
                            getString(R.string.giro_receiverMessage_placeholder), properties
                                    .getCreditorResource().getCreditorType().getReceiverMsgLength(),
                            false);
                    return addPage(ret, GiroPage.RECEIVER_MESSAGE);
                case SENDER_MESSAGE:
                    ret = MessageFragment.newInstance(properties.getDebtorResource().getMessage(),
                            getString(R.string.giro_senderMessage_placeholder), 30, true);
                    return addPage(ret, GiroPage.SENDER_MESSAGE);
                case DATE:
                    ret = GiroDateFragment
                            .newInstance(properties.getPaymentDate() == null ? new Date()
                                    : properties.getPaymentDate().toDate());
                    return addPage(ret, GiroPage.DATE);
                case GIRO_TYPE:
                    ret = GiroTypeFragment
                            .newInstance(properties.getCreditorResource().getCreditorType());
                    return addPage(ret, GiroPage.GIRO_TYPE);
                // Reached only for a page in the array that has no case here.
                default:
                    throw new IllegalStateException(String.format("Position %d is not supported",
                            position));
            }
        }

        @Override
        public int getCount() {
            PaymentCard properties = getPaymentVO();
            return mapPages.get(properties.getCreditorResource().getCreditorType()).length;
        }

        @Override
        int getPagePos(GiroPage page) {
            // A page absent from the current type's list falls back to position 0. For GIRO01,
            // asking for GIRO_REFERANCE_NO returns 0, which is the sender account page.
            PaymentCard properties = getPaymentVO();
            GiroPage[] giroPages = mapPages.get(properties.getCreditorResource().getCreditorType());
            for (int i = 0; i < giroPages.length; i++) {
                if (giroPages[i] == page) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        protected GiroPage getPage(int position) {
            PaymentCard properties = getPaymentVO();
            return mapPages.get(properties.getCreditorResource().getCreditorType())[position];
        }

        @Override
        boolean isLastPage(Fragment fragment) {
            PaymentCard properties = getPaymentVO();
            Bundle bundle = fragment.getArguments();
            Serializable page = bundle.getSerializable(DATA_PAGE);
            boolean hasReceiverMessage = Arrays.asList(
                    mapPages.get(properties.getCreditorResource().getCreditorType())).contains(
                    GiroPage.RECEIVER_MESSAGE);
            return GiroPage.RECEIVER_MESSAGE == page
                    || (!hasReceiverMessage && GiroPage.SENDER_MESSAGE == page);
        }

    }

    @Override
    public boolean isLastPage(Fragment fragment) {
        // Delegates to the adapter, so the answer follows the current creditor type.
        return adapter.isLastPage(fragment);
    }

    @Override
    public boolean isFirstPage(Fragment fragment) {
        // Identity check against the fragment the adapter has registered for position 0, which
        // every list fills with the sender account page.
        return adapter.getRegisteredFragment(0) == fragment;
    }
    /**
     * Reads the page from the launching intent's DATA_PAGE extra, not from the pager's current
     * position.
     */
    public GiroPage getCurrentPage() {
        return (GiroPage) getIntent().getSerializableExtra(DATA_PAGE);
    }
    @Override
    protected boolean showActionbarUp() {
        return true;
    }

}
