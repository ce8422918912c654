/*
 * A deprecated ViewPager wizard for creating or editing a transfer. Subclasses supply the
 * TransferAdapter that decides which Page fragments exist. The TransferViewModel comes from the
 * intent, or is created empty, and fragment callbacks update it. On back or done it is returned
 * with RESULT_OK. The current page and the edit mode live as extras on the activity's own intent
 * rather than in fields, so the intent must carry a Page for the start position to be computed.
 */
package dk.daldelia.android.transfer;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.DateFragment;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.MessageFragment;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.util.MobilbankPageFragmentStatePagerAdapter;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

import org.joda.time.LocalDate;

@Deprecated
public abstract class AbstractTransferEditActivity extends AbstractTaskActivity implements WizardAccountFragment.OnAccountSelectedListener, EditDoneInterface,
        AbstractAmountFragment.OnAmountChangedListener, AbstractDateFragment.OnDateChangedListener,
        AbstractTextFragment.Callback, AbstractTransferReceiverAccountFragment.OnReceiverAccountListener,
        OnNavigationListener {

    /**
     * Both extra keys are prefixed with the class name; the transfer itself uses the shared key
     * from OutboxDetailsActivityDK.
     */
    private static final String DATA_PAGE = AbstractTransferEditActivity.class.getName() + ".Page";
    private static final String DATA_MODE = AbstractTransferEditActivity.class.getName() + ".Mode";
    private TransferViewModel transfer;

    private TransferActivity.State state;

    @Override
    protected int getTitleId() {
        return R.string.transfer_title;
    }

    public static TransferViewModel parseTransfer(Intent intent) {
        return (TransferViewModel) intent.getSerializableExtra(OutboxDetailsActivityDK.DATA_TRANSFER);
    }

    static Intent addExtras(Intent intent, TransferViewModel transfer, Page page) {
        intent.putExtra(OutboxDetailsActivityDK.DATA_TRANSFER, transfer);
        intent.putExtra(DATA_PAGE, page);
        // This overload always marks the wizard as new; the other overload lets callers pass Edit.
        intent.putExtra(DATA_MODE, EditMode.New);
        return intent;
    }

    static Intent addExtras(Intent intent, TransferViewModel transfer, Page page, EditMode mode) {
        intent.putExtra(OutboxDetailsActivityDK.DATA_TRANSFER, transfer);
        intent.putExtra(DATA_PAGE, page);
        intent.putExtra(DATA_MODE, mode);
        return intent;
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        state = TransferConfigurationProvider.INSTANCE.getTransferConfiguration().getTransferState();

        // The subtitle starts at the sender account title; the page listener below replaces it
        // whenever a page is selected.
        getSupportActionBar().setSubtitle(Page.SENDER_ACCOUNT.getTitleId());

        transfer = (TransferViewModel) getIntent().getSerializableExtra(OutboxDetailsActivityDK.DATA_TRANSFER);
        // A missing extra yields an empty model, so the callbacks can always dereference transfer.
        if (transfer == null) {
            transfer = new TransferViewModel();
        }

        // Assigns the field and installs the adapter in one step; the page listener and every
        // callback read this field.
        getViewPager().setAdapter(this.adapter = getTransferAdapter());
        getLinePageIndicator().setViewPager(getViewPager());
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Falls back to the stored page when the adapter reports none for the position.
                // The chosen page is written back as an extra so getCurrentPage follows the
                // selection.
                Page page = adapter.getPage(position) != null ? adapter.getPage(position) : getCurrentPage();
                getIntent().putExtra(DATA_PAGE, page);
                getSupportActionBar().setSubtitle(page.getTitleId());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        getViewPager().setCurrentItem(getInitialViewPagerItem());
    }

    /**
     * In New mode the position is the page's ordinal, e.g. TRANSFER_DATE gives 2; otherwise it is
     * the edit position, e.g. TRANSFER_DATE gives 1 and AMOUNT gives 0. A mode extra that is
     * absent counts as not New.
     */
    int getInitialViewPagerItem() {
        return isNew() ? getCurrentPage().ordinal() : getCurrentPage().editModePosition;
    }

    @Override
    public void onBackPressed() {
        // Saves the result first so that edits made so far reach the caller with RESULT_OK even
        // when leaving by back.
        saveResult();
        super.onBackPressed();
    }

    protected boolean isEdit() {
        return getMode() == EditMode.Edit;
    }

    protected boolean isNew() {
        return getMode() == EditMode.New;
    }

    protected TransferViewModel getTransfer() {
        return transfer;
    }

    protected abstract TransferAdapter getTransferAdapter();
    public void setMode(EditMode mode) {
        getIntent().putExtra(DATA_MODE, mode);
    }

    protected EditMode getMode() {
        // Returns null when no mode extra was set, in which case both isEdit and isNew are false.
        return (EditMode) getIntent().getSerializableExtra(DATA_MODE);
    }

    Page getCurrentPage() {
        return (Page) getIntent().getSerializableExtra(DATA_PAGE);
    }

    @Override
    public void onInitialized(AccountImpl account) {
        // A null account clears the debtor id. A non-null account also converts any existing
        // amount to that account's currency, keeping its value.
        transfer.getDebtorResource().setAccount(account);
        transfer.getDebtorResource().setId(account != null ? account.getId() : null);
        if (adapter.getAmountFragment() != null) {
            adapter.getAmountFragment().setAccount(account);
            if (transfer.getAmount() != null && account != null) {
                transfer.setAmount(transfer.getAmount().changeCurrency(account.getCurrency()));
            }
        }
        if (adapter.getReceiverAccountFragment() != null) {
            // The receiver page is given the sender id, or null, so it stays consistent with the
            // chosen sender.
            adapter.getReceiverAccountFragment().setSenderAccount(account != null ? account.getId() : null);
        }
    }

    @Override
    public void onChanged(AccountImpl account) {
        onInitialized(account);
        nextPage();
    }

    @Override
    public void onEditDoneOrNext() {
        saveResult();
        finish();
    }

    @Override
    public void onEditNext() {
        nextPage();
    }

    @Override
    public void onAmountChanged(long value, boolean valid) {
        // An existing amount keeps its currency and only changes value; without one, a default
        // amount is created from the value.
        if (transfer.getAmount() != null) {
            transfer.setAmount(transfer.getAmount().changeValue(value));
        }
        else {
            transfer.setAmount(Amount.createDefaultAmount(value));
        }
    }

    private void nextPage() {
        // Advances one page unless this is the last one; e.g. with 5 pages on position 4, 5 < 5
        // fails, so the wizard saves and finishes.
        if (getViewPager().getCurrentItem() + 1 < adapter.getCount()) {
            getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
        }
        else {
            onEditDoneOrNext();
        }
    }

    @Override
    public void onChanged(LocalDate date, boolean valid) {
        // Today's date is stored as null and any other date as given; date must not be null.
        transfer.setPaymentDate(DateUtils.isToday(date.toDate().getTime()) ? null : date);
    }



    private void saveResult() {
        Intent data = new Intent();
        data.putExtra(OutboxDetailsActivityDK.DATA_TRANSFER, transfer);
        setResult(RESULT_OK, data);
    }

    @Override
    public void onTextChanged(AbstractTextFragment fragment, String text, boolean valid) {
        // Matches by fragment identity against the registered message pages; a fragment that is
        // neither changes nothing.
        if (fragment == adapter.getSenderMessageFragment()) {
            transfer.getDebtorResource().setMessage(text);
        }
        if (fragment == adapter.getReceiverMessageFragment()) {
            transfer.getCreditorResource().setMessage(text);
        }
    }

    @Override
    public void onTextSelected(AbstractTextFragment fragment, String text, boolean primily) {
        onTextChanged(fragment, text, true);
        // A primary selection moves on, or finishes on the last page; a non-primary one finishes
        // at once.
        if (primily) {
            if (getViewPager().getCurrentItem() + 1 == adapter.getCount()) {
                onEditDoneOrNext();
            }
            else {
                nextPage();
            }
        }
        else {
            onEditDoneOrNext();
        }
    }

    @Override
    public void onReceiverAccountSelected(String account, String receiverName) {
        // Order matters: onReceiverAccountChanged clears the creditor name, so the selected name
        // must be set afterwards.
        onReceiverAccountChanged(account);
        transfer.setCreditorName(receiverName);
        nextPage();
    }

    @Override
    public void onReceiverAccountChanged(String account) {
        // A typed account change drops any earlier name, and the id is stored in the form given by
        // the configured account id formatter.
        transfer.setCreditorName(null);
        transfer.getCreditorResource().setId(MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccountIdForApi(account));
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    protected TransferActivity.State getState() {
        return state;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isTransfer();
    }

    @Override
    public boolean isLastPage(Fragment fragment) {
        return adapter.isLastFragment(fragment);
    }

    @Override
    public boolean isFirstPage(Fragment fragment) {
        // The first page is the fragment registered at position 0; deciding the last page is left
        // to the subclass adapter.
        return adapter.getRegisteredFragment(0) == fragment;
    }

    private TransferAdapter adapter;

    /**
     * Inner class so it can use the activity's fragment manager. The typed getters cast registered
     * page fragments, and callers null-check them before use.
     */
    public abstract class TransferAdapter extends MobilbankPageFragmentStatePagerAdapter<Page, Fragment> {

        public TransferAdapter() {
            super(getSupportFragmentManager());
        }

        abstract boolean isLastFragment(Fragment fragment);

        AmountFragment getAmountFragment() {
            return (AmountFragment) getRegisteredPage(Page.AMOUNT);
        }

        DateFragment getDateFragment() {
            return (DateFragment) getRegisteredPage(Page.TRANSFER_DATE);
        }

        MessageFragment getSenderMessageFragment() {
            return (MessageFragment) getRegisteredPage(Page.SENDER_MESSAGE);
        }

        MessageFragment getReceiverMessageFragment() {
            return (MessageFragment) getRegisteredPage(Page.RECEIVER_MESSAGE);
        }

        TransferReceiverAccountFragment getReceiverAccountFragment() {
            return (TransferReceiverAccountFragment) getRegisteredPage(Page.RECEIVER_ACCOUNT);
        }
    }

    /**
     * Constant order sets the New-mode positions through ordinal(), so reordering changes
     * navigation. Only AMOUNT (0) and TRANSFER_DATE (1) have edit positions; -1 marks a page as
     * not editable.
     */
    @Deprecated
    public enum Page {
        SENDER_ACCOUNT(R.string.transfer_debitAccount_title),
        AMOUNT(R.string.transfer_amount_label, 0),
        TRANSFER_DATE(R.string.transfer_date_label, 1),
        SENDER_MESSAGE(R.string.transfer_senderMessage_placeholder),
        RECEIVER_ACCOUNT(R.string.transfer_receiver_title),
        RECEIVER_MESSAGE(R.string.transfer_receiverMessage_placeholder),
        CREDITOR_REFERENCE(R.string.transfer_creditorReference_title),
        END_TO_END(R.string.transfer_endToEndReference_title);

        private final int titleId;
        private final int editModePosition;

        Page(int titleId) {
            this(titleId, -1);
        }

        Page(int titleId, int editModePosition) {
            this.titleId = titleId;
            this.editModePosition = editModePosition;
        }

        int getTitleId() {
            return titleId;
        }

        boolean isEditable() {
            return editModePosition != -1;
        }

        int getEditModePosition() {
            return editModePosition;
        }
    }
}
