/*
 * Hosts a form for creating or editing a recurring transfer, with parts that vary by country. In
 * onCreate a State object, read from the payment-agreements configuration, builds the main form
 * fragment, and later each input fragment it needs. Tapping a form field calls back here.
 * applyFragment then lays an input fragment, tagged as the active one, over the form. When that
 * fragment reports a value, the activity writes it into the shared ValueObjectRegularTransfer,
 * removes the overlay and pushes the updated object back into the form through
 * refreshFormFragment. Back and cancel only remove the overlay, and onRegularTransferCreated
 * returns RESULT_OK with the agreement type and finishes.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.configuration.AccountIdFormatter;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.PaymentAgreementListActivity;
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfigurationProvider;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.AbstractFromAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.AbstractToAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.AmountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.FrequencyFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.FromAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.FromAccountFormInputNOFragment;
import dk.daldelia.android.paymentagreement.formfragments.NOToAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.TextFormInputFragment;
import dk.daldelia.android.paymentagreement.formfragments.To3rdPartyAccountFormNOFragment;
import dk.daldelia.android.paymentagreement.formfragments.ToAccountFormInputFragment;
import dk.daldelia.android.paymentagreement.model.Frequency;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;

/**
 * Activity supporting the use cases Create and Modify for regular transfers.
 *
 */
public class RegularTransferFormActivity extends AbstractSignActivity implements AbstractRegularTransferFormFragment.Callback,
        FrequencyFormInputFragment.Callback, AbstractFromAccountFormInputFragment.Callback, AbstractToAccountFormInputFragment.Callback,
        TextFormInputFragment.Callback, AmountFormInputFragment.Callback, To3rdPartyAccountFormNOFragment.Callback {

    /**
     * Request code to be used when starting this intent for result.
     */
    public static final int REQUEST_CODE_REGULARTRANSFER_FORM = 900;
    /**
     * Key for both the Intent extra and the saved-state entry holding the serialized transfer. The
     * class-name prefix keeps it from clashing with other keys in the same Intent or Bundle.
     */
    private static final String DATA_REGULARTRANSFER_OBJECT = RegularTransferFormActivity.class.getName() + "DATA_REGULARTRANSFER_OBJECT";
    private static final String DATA_REGULAR_TRANSFER_TO_3RD_PARTY = RegularTransferFormActivity.class.getName() + "DATA_REGULAR_TRANSFER_TO_3RD_PARTY";
    private static final String DATA_TITLE = RegularTransferFormActivity.class.getName() + "DATA_TITLE";
    /**
     * Tag used to find the main form fragment again after recreation and in refreshFormFragment.
     */
    private static final String TAG_REGULARTRANSFER_FRAGMENT = RegularTransferFormActivity.class.getName() + "TAG_REGULARTRANSFER_FRAGMENT";
    /**
     * Tag shared by every input fragment laid over the form. Only the one most recently found by
     * this tag is treated as open.
     */
    private static final String TAG_ACTIVE_FRAGMENT = RegularTransferFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";
    /**
     * Request ids passed to TextFormInputFragment and handed back in onTextSet to choose the field
     * the text goes to, so the three values must stay distinct.
     */
    private static final String FIELD_FROM_MESSAGE = "FIELD_FROM_MESSAGE";
    private static final String FIELD_TO_MESSAGE = "FIELD_TO_MESSAGE";
    private static final String FIELD_CREDITOR_REFERENCE = "FIELD_CREDITOR_REFERENCE";


    /**
     * Country-specific factory, set first thing in onCreate; every click callback depends on it
     * being assigned.
     */
    private State mState;

    private AbstractRegularTransferFormFragment mRegularTransferFragment;
    /**
     * Working copy of the transfer that all selection callbacks change. The form fragment only
     * receives it through updateView.
     */
    private ValueObjectRegularTransfer mRegularTransfer;
    private boolean mRegularTransferTo3rdParty;
    /**
     * Replaced in onCreate by the intent extra, which is null if the launching intent carried no
     * title.
     */
    private String mTitle = "";

    /**
     * Picks the title by the flag: the regular-payments title for third-party transfers, otherwise
     * the regular-transfers title. It stores the same three extras as the overload below.
     */
    public static Intent getLauncherIntent(Context context, ValueObjectRegularTransfer regularTransfer,
                                           boolean regularTransferTo3rdParty) {
        String title;
        if (regularTransferTo3rdParty) {
            title = context.getString(R.string.payment_agreements_regularpayments_title);
        } else {
            title = context.getString(R.string.payment_agreements_regulartransfers_title);
        }
        Intent intent = new Intent(context, RegularTransferFormActivity.class);
        intent.putExtra(DATA_REGULARTRANSFER_OBJECT, regularTransfer);
        intent.putExtra(DATA_REGULAR_TRANSFER_TO_3RD_PARTY, regularTransferTo3rdParty);
        intent.putExtra(DATA_TITLE, title);
        return intent;
    }

    /**
     * Same as the other overload, but the caller supplies the title.
     */
    public static Intent getLauncherIntent(Context context, ValueObjectRegularTransfer regularTransfer,
                                           boolean regularTransferTo3rdParty, String title) {
        Intent intent = new Intent(context, RegularTransferFormActivity.class);
        intent.putExtra(DATA_REGULARTRANSFER_OBJECT, regularTransfer);
        intent.putExtra(DATA_REGULAR_TRANSFER_TO_3RD_PARTY, regularTransferTo3rdParty);
        intent.putExtra(DATA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the fragment lookup below, because creating a new form fragment goes
        // through mState.
        mState = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration().getRegularTransferFormState();

        // After recreation the FragmentManager restores fragments itself, so the existing form is
        // looked up by tag instead of being rebuilt.
        mRegularTransferFragment = (AbstractRegularTransferFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_REGULARTRANSFER_FRAGMENT);
        AbstractFormInputFragment mActiveFragment = (AbstractFormInputFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);

        if (getIntent() != null) {
            // Falls back to a normal transfer (false) when the extra is missing.
            mRegularTransferTo3rdParty = getIntent().getBooleanExtra(DATA_REGULAR_TRANSFER_TO_3RD_PARTY, false);
            mTitle = getIntent().getStringExtra(DATA_TITLE);
        }

        // Saved state wins over the intent, so edits made before recreation survive. The intent
        // copy is only used on the first create.
        if (savedInstanceState != null) {
            mRegularTransfer = (ValueObjectRegularTransfer) savedInstanceState.getSerializable(DATA_REGULARTRANSFER_OBJECT);
        } else {
            if (getIntent().getSerializableExtra(DATA_REGULARTRANSFER_OBJECT) != null) {
                mRegularTransfer = (ValueObjectRegularTransfer) getIntent().getSerializableExtra(DATA_REGULARTRANSFER_OBJECT);
            }
        }

        // A form is built and added only when none was restored, which avoids stacking a second
        // form on top of the restored one.
        if (mRegularTransferFragment == null) {
            if (mRegularTransfer != null) {
                // Edit case: the form starts from the transfer passed in or restored.
                mRegularTransferFragment = mState.formFragmentInstance(mRegularTransfer, mRegularTransferTo3rdParty);

            } else {
                // Create case: the fragment builds a blank transfer, and the activity adopts that
                // same object as its working copy.
                mRegularTransferFragment = mState.formFragmentInstance(mRegularTransferTo3rdParty);
                mRegularTransfer = mRegularTransferFragment.getRegularTransferValueObject();

            }
            // commit() is asynchronous, so the fragment may not be findable by tag until the
            // transaction runs.
            getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(),
                    mRegularTransferFragment, TAG_REGULARTRANSFER_FRAGMENT).commit();
        }
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the working transfer under the same key onCreate reads it back from.
        outState.putSerializable(DATA_REGULARTRANSFER_OBJECT, mRegularTransfer);
        outState.putSerializable(DATA_REGULAR_TRANSFER_TO_3RD_PARTY, mRegularTransferTo3rdParty);
        outState.putSerializable(DATA_TITLE, mTitle);
    }

    @Override
    public void onFrequencyAndDatesClicked() {
        // Seeds the frequency picker with the transfer's current frequency, next date and last
        // date.
        applyFragment(FrequencyFormInputFragment.newInstance(mRegularTransfer.getFrequency(),
                mRegularTransfer.getNextPaymentDate(), mRegularTransfer.getLastPaymentDate()));
    }

    @Override
    public void onFromAccountClicked(String senderAccountId) {
        // Passes the current to-account along with the sender id to the country's from-account
        // picker.
        applyFragment(mState.fromAccountFormInputFragment(senderAccountId, mRegularTransfer.getToAccount()));
    }

    @Override
    public void onAmountClicked(Amount amount) {
        // The amount picker receives the account object looked up by the transfer's current
        // from-account id, not just the id.
        applyFragment(AmountFormInputFragment.newInstance(amount.getValue(), AccountService.getAccountById(mRegularTransfer.getFromAccount()), true));
    }

    @Override
    public void onFromMessageClicked(String text) {
        applyFragment(TextFormInputFragment.newInstance(text, getString(R.string.payment_agreements_ownText_placeholder), mState.getFromMessageMaxLength(), true, FIELD_FROM_MESSAGE));
    }

    @Override
    public void onToAccountClicked() {
        // Passes an empty creditor name. The SE and DK pickers forward it, and the NO picker does
        // not take it.
        applyFragment(mState.toAccountFormInputFragment(mRegularTransfer.getFromAccount(), mRegularTransfer.getToAccount(), ""));
    }

    @Override
    public void onTo3rdPartyAccountClicked() {
        // Uses the overload of applyFragment for To3rdPartyAccountFormNOFragment, chosen at
        // compile time from the return type of State.
        applyFragment(mState.to3rdPartyAccountFormInputFragment(mRegularTransfer.getToAccount()));
    }

    @Override
    public void onToMessageClicked(String text) {
        applyFragment(TextFormInputFragment.newInstance(text, getString(R.string.payment_agreements_receiverMessage_placeholder), mState.getToMessageMaxLength(), true, FIELD_TO_MESSAGE));
    }

    @Override
    public void onCreditorReferenceClicked(String text) {
        // The creditor-reference limit is a fixed 35 here, not read from State, so it is the same
        // in every country.
        applyFragment(TextFormInputFragment.newInstance(text, getString(R.string.payment_agreements_creditorReference_placeholder), 35, true, FIELD_CREDITOR_REFERENCE));
    }

    @Override
    public void onFromAccountSelected(AccountImpl selectedValueAccount) {
        // Only the account id is stored on the transfer.
        mRegularTransfer.setFromAccount(selectedValueAccount.getId());
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onToAccountSelected(String selectedValueAccountNo, String creditorReference) {
        mRegularTransfer.setToAccount(selectedValueAccountNo);
        // Overwrites any creditor reference entered earlier through onCreditorReferenceClicked
        // with the one from the picker.
        mRegularTransfer.setCreditorReference(creditorReference);
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onTo3rdPartyAccountSelected(String mAccountNumber) {
        AccountIdFormatter formatter = getBankConfiguration().getAccountIdFormatter();
        // The number entered by the user is converted to API format with the bank configuration's
        // formatter before it is stored.
        mRegularTransfer.setToAccount(formatter.formatAccountIdForApi(mAccountNumber));
        closeActiveFragment();
        refreshFormFragment();

    }

    @Override
    public void onAmountSet(long amount, boolean validAmount) {
        // The amount is wrapped as given. The validAmount flag is not read here.
        mRegularTransfer.setAmount(new Amount(amount));
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onTextSet(String text, String requestId) {
        // A request id matching none of the cases changes no field, but the overlay is still
        // closed and the form refreshed.
        switch (requestId) {
            case FIELD_FROM_MESSAGE:
                mRegularTransfer.setOwnMessage(text);
                break;
            case FIELD_TO_MESSAGE:
                mRegularTransfer.setToMessage(text);
                break;
            case FIELD_CREDITOR_REFERENCE:
                mRegularTransfer.setCreditorReference(text);
                break;
        }
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onFrequencyAndDatesSelected(Frequency frequency, String firstDate, String lastDate) {
        // Dates are stored exactly as the picker's strings.
        mRegularTransfer.setFrequency(frequency);
        mRegularTransfer.setNextPaymentDate(firstDate);
        mRegularTransfer.setLastPaymentDate(lastDate);
        closeActiveFragment();
        refreshFormFragment();
    }

    @Override
    public void onRegularTransferCreated(String message) {
        // Shows the created-message toast before returning the result.
        DefaultToast.showLongToast(message);
        Intent result = new Intent();
        String mAgreementType;
        // The list activity reads this agreement type string from DATA_AGREEMENTTYPE in the
        // result.
        if (mRegularTransferTo3rdParty) {
            mAgreementType = "REGULAR_TRANSFER_3RD_PARTY";
        } else {
            mAgreementType = "REGULAR_TRANSFER";
        }
        result.putExtra(PaymentAgreementListActivity.DATA_AGREEMENTTYPE, mAgreementType);
        setResult(RESULT_OK, result);
        finish();
    }


    @Override
    protected boolean isSecure() {
        // Returns true unconditionally; this activity adds no condition of its own.
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Reports the service as available for any configuration passed in.
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected int getTitleId() {
        // onCreate later sets the action bar title from mTitle.
        return R.string.payment_agreements_regulartransfer_title;
    }


    @Override
    public void onCancelled() {
        // Cancelling removes the overlay and leaves the transfer unchanged.
        closeActiveFragment();
    }

    /**
     * Hides the form rather than removing it, so it keeps its state and stays findable by tag.
     * closeActiveFragment shows it again. The subtitle shows the input fragment's own title.
     */
    private void applyFragment(AbstractFormInputFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(mRegularTransferFragment);
        transaction.add(getMainContentFrameResourceId(), fragment, TAG_ACTIVE_FRAGMENT);
        transaction.commit();
        getSupportActionBar().setSubtitle(fragment.getTitle());
    }

    /**
     * Unlike the overload above, this one adds the third-party fragment on top without hiding the
     * form.
     */
    private void applyFragment(To3rdPartyAccountFormNOFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(getMainContentFrameResourceId(), fragment, TAG_ACTIVE_FRAGMENT);
        transaction.commit();
        getSupportActionBar().setSubtitle(fragment.getTitle());
    }

    @Override
    public void onBackPressed() {
        // A fragment counts as open only if the tag lookup finds it and it is still in the
        // manager's fragment list.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if ((fragment != null) && (getSupportFragmentManager().getFragments().contains(fragment))) {
            // Hides the keyboard before removing the input, so it does not stay up over the form.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getMainContentFrame().getWindowToken(), 0);
            closeActiveFragment();
        } else {
            // With no overlay open, default back handling closes the activity; setResult was not
            // called, so the caller gets RESULT_CANCELED.
            super.onBackPressed();
        }
    }

    /**
     * Does nothing when no overlay is open, so every callback can call it unconditionally.
     * Otherwise it removes the input, shows the form again, clears the subtitle and refreshes the
     * form.
     */
    private void closeActiveFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
        if ((fragment != null) && (getSupportFragmentManager().getFragments().contains(fragment))) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.show(mRegularTransferFragment);
            transaction.commit();
            getSupportActionBar().setSubtitle("");
            refreshFormFragment();
        }
    }

    /**
     * Pushes the working transfer into the form.
     */
    private void refreshFormFragment() {
        // Looked up by tag rather than through mRegularTransferFragment. If it cannot be found,
        // for example before the adding transaction has run, the refresh is skipped. Otherwise
        // updateView runs before setupInputFields, so the fields are set up against the new
        // values.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_REGULARTRANSFER_FRAGMENT);

        if (fragment != null) {
            ((AbstractRegularTransferFormFragment) fragment).updateView(mRegularTransfer);
            ((AbstractRegularTransferFormFragment) fragment).setupInputFields();
        }
    }

    /*
        State pattern implementation for different sets of fragments, depending on the country.
        Currently there are fragments built for Sweden, Denmark and Norway. The input parameters
        for the fragments are handled in the implementing classes.
    */

    /**
     * State used by the FormActivity to get the suitable fragment for the country it is working in.
     */
    public interface State {
        /**
         * Blank form for a new transfer. SE and DK ignore the third-party flag, and NO passes it
         * on.
         */
        AbstractRegularTransferFormFragment formFragmentInstance(boolean regularTransferTo3rdParty);

        /**
         * Form for editing an existing transfer, with the same handling of the flag as the blank
         * version.
         */
        AbstractRegularTransferFormFragment formFragmentInstance(ValueObjectRegularTransfer regularTransfer,
                                                                 boolean regularTransferTo3rdParty);

        /**
         * creditorName is forwarded by SE and DK and not passed on by NO.
         */
        AbstractToAccountFormInputFragment toAccountFormInputFragment(String senderAccountNo, String receiverAccountNo, String creditorName);

        /**
         * All three implementations return the same third-party account fragment type.
         */
        To3rdPartyAccountFormNOFragment to3rdPartyAccountFormInputFragment(String toAccountId);

        AbstractFromAccountFormInputFragment fromAccountFormInputFragment(String senderAccountNo, String receiverAccountNo);

        /**
         * Limits passed to TextFormInputFragment for the own message and the receiver message: 19
         * and 12 in SE, 20 and 20 in NO and DK.
         */
        int getFromMessageMaxLength();

        int getToMessageMaxLength();

    }

    /**
     * The SE variant: its own form fragment, the shared account pickers and shorter message
     * limits.
     */
    public static class SEState implements State {

        @Override
        public AbstractRegularTransferFormFragment formFragmentInstance(boolean regularTransferTo3rdParty) {
            // The third-party flag is not used by this form.
            return RegularTransferFormSEFragment.newInstance();
        }

        @Override
        public AbstractRegularTransferFormFragment formFragmentInstance(ValueObjectRegularTransfer regularTransfer,
                                                                        boolean regularTransferTo3rdParty) {
            return RegularTransferFormSEFragment.newInstance(regularTransfer);
        }

        @Override
        public AbstractFromAccountFormInputFragment fromAccountFormInputFragment(String senderAccountNo, String receiverAccountNo) {
            return FromAccountFormInputFragment.newInstance(senderAccountNo, receiverAccountNo);
        }

        @Override
        public AbstractToAccountFormInputFragment toAccountFormInputFragment(String senderAccountNo, String receiverAccountNo, String creditorName) {
            return ToAccountFormInputFragment.newInstance(senderAccountNo, receiverAccountNo, creditorName);
        }

        @Override
        public To3rdPartyAccountFormNOFragment to3rdPartyAccountFormInputFragment(String toAccountId) {
            return To3rdPartyAccountFormNOFragment.newInstance(toAccountId);
        }

        @Override
        public int getFromMessageMaxLength() {
            // Own-message limit for this variant.
            return 19;
        }

        @Override
        public int getToMessageMaxLength() {
            // Receiver-message limit for this variant, the shortest of the three states.
            return 12;
        }
    }

    /**
     * The NO variant is the only one that passes the third-party flag to its form, and it uses its
     * own from- and to-account pickers.
     */
    public static class NOState implements State {

        @Override
        public AbstractRegularTransferFormFragment formFragmentInstance(boolean regularTransferTo3rdParty) {
            return RegularTransferFormNOFragment.newInstance(regularTransferTo3rdParty);
        }

        @Override
        public AbstractRegularTransferFormFragment formFragmentInstance(ValueObjectRegularTransfer regularTransfer,
                                                                        boolean regularTransferTo3rdParty) {
            return RegularTransferFormNOFragment.newInstance(regularTransfer, regularTransferTo3rdParty);
        }

        @Override
        public AbstractFromAccountFormInputFragment fromAccountFormInputFragment(String senderAccountNo, String receiverAccountNo) {
            return FromAccountFormInputNOFragment.newInstance(senderAccountNo, receiverAccountNo);
        }

        @Override
        public AbstractToAccountFormInputFragment toAccountFormInputFragment(String senderAccountNo, String receiverAccountNo, String creditorName) {
            // creditorName is not passed to this picker.
            return NOToAccountFormInputFragment.newInstance(senderAccountNo, receiverAccountNo);
        }

        @Override
        public To3rdPartyAccountFormNOFragment to3rdPartyAccountFormInputFragment(String toAccountId) {
            return To3rdPartyAccountFormNOFragment.newInstance(toAccountId);
        }

        @Override
        public int getFromMessageMaxLength() {
            return 20;
        }

        @Override
        public int getToMessageMaxLength() {
            return 20;
        }
    }

    /**
     * The DK variant uses the same account pickers as SE, with its own form fragment and
     * 20-character limits for both messages.
     */
    public static class DKState implements State {

        @Override
        public AbstractRegularTransferFormFragment formFragmentInstance(boolean regularTransferTo3rdParty) {
            // The third-party flag is not used by this form.
            return RegularTransferFormDKFragment.newInstance();
        }

        @Override
        public AbstractRegularTransferFormFragment formFragmentInstance(ValueObjectRegularTransfer regularTransfer,
                                                                        boolean regularTransferTo3rdParty) {
            return RegularTransferFormDKFragment.newInstance(regularTransfer);
        }

        @Override
        public AbstractFromAccountFormInputFragment fromAccountFormInputFragment(String senderAccountNo, String receiverAccountNo) {
            return FromAccountFormInputFragment.newInstance(senderAccountNo, receiverAccountNo);
        }

        @Override
        public AbstractToAccountFormInputFragment toAccountFormInputFragment(String senderAccountNo, String receiverAccountNo, String creditorName) {
            return ToAccountFormInputFragment.newInstance(senderAccountNo, receiverAccountNo, creditorName);
        }

        @Override
        public To3rdPartyAccountFormNOFragment to3rdPartyAccountFormInputFragment(String toAccountId) {
            return To3rdPartyAccountFormNOFragment.newInstance(toAccountId);
        }

        @Override
        public int getFromMessageMaxLength() {
            return 20;
        }

        @Override
        public int getToMessageMaxLength() {
            return 20;

        }
    }

}
