/*
 * Runs a paged wizard that edits one e-payment's account, amount, date, message and receipt,
 * launched with a start Page and an EPaymentViewModel. The pages and their order come from the
 * State returned by PaymentConfigurationProvider. The adapter builds each page's fragment from the
 * current details, and the fragment callbacks write edits back into that same details object.
 * Moving past the last page, finishing the edit or pressing back puts the details into a RESULT_OK
 * intent under EXTRA_EPAYMENT and closes the screen. The details, state and adapter are set in
 * onCreate before any page callback can run.
 */
package dk.daldelia.android.payment.epayment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.MobilebankViewPager;
import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.PaymentConfigurationProvider;
import dk.daldelia.android.payment.PaymentReceiptFragment;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;

public class DefaultEPaymentEditDetailsActivity extends AbstractTaskActivity implements WizardAccountFragment.OnAccountSelectedListener, AbstractAmountFragment.OnAmountChangedListener, AbstractDateFragment.OnDateChangedListener, OnNavigationListener, AbstractTextFragment.Callback, PaymentReceiptFragment.Callback {

    /**
     * Each page carries its subtitle resource. AMOUNT and AMOUNT_MIN share a label but produce
     * different fragments in the adapter.
     */
    public enum Page {

        ACCOUNT(R.string.epayment_account_label),
        AMOUNT(R.string.epayment_amount_label),
        AMOUNT_MIN(R.string.epayment_amount_label),
        DATE(R.string.epayment_date_label),
        MESSAGE(R.string.payment_message_label),
        RECEIPT(R.string.payment_receipt_title);

        private int titleId;

        Page(int titleId) {
            this.titleId = titleId;
        }

        int getTitleId() {
            return this.titleId;
        }
    }

    /**
     * Both keys use the package name. EXTRA_EPAYMENT carries the details in the launch intent and
     * again in the result intent.
     */
    static final String EXTRA_PAGE = DefaultEPaymentEditDetailsActivity.class.getPackage().getName() + ".Page";
    static final String EXTRA_EPAYMENT = DefaultEPaymentEditDetailsActivity.class.getPackage().getName() + ".EPayment";

    private EditDetailsViewPagerAdapter adapter;
    private State state;
    private EPaymentViewModel details;

    /**
     * Eika and Storebrand states list the same five pages and use the minimum-amount page. NOState
     * uses the plain amount page instead.
     */
    public static class EikaState extends AbstractState {

        @Override
        public List<Page> getPages() {
            return Arrays.asList(Page.ACCOUNT, Page.AMOUNT_MIN, Page.DATE, Page.MESSAGE, Page.RECEIPT);
        }
    }

    public static class StorebrandState extends AbstractState {

        @Override
        public List<Page> getPages() {
            return Arrays.asList(Page.ACCOUNT, Page.AMOUNT_MIN, Page.DATE, Page.MESSAGE, Page.RECEIPT);
        }
    }

    public static class NOState extends AbstractState {

        @Override
        public List<Page> getPages() {
            return Arrays.asList(Page.ACCOUNT, Page.AMOUNT, Page.DATE, Page.MESSAGE, Page.RECEIPT);
        }
    }

    /**
     * Only three pages, so DATE is the last one and moving past it ends the wizard.
     */
    public static class DKState extends AbstractState {

        @Override
        public List<Page> getPages() {
            return Arrays.asList(Page.ACCOUNT, Page.AMOUNT, Page.DATE);
        }
    }

    private class EditDetailsViewPagerAdapter extends MobilbankFragmentStatePagerAdapter<Fragment> {

        public EditDetailsViewPagerAdapter() {
            super(getSupportFragmentManager());
            // Keeps up to five pages on each side alive. With five pages at most, all fragments
            // stay created, so getAmountFragment can find position 1 from any page.
            getViewPager().setOffscreenPageLimit(5);
        }

        @Override
        public Fragment getItem(int position) {
            // Each branch reads the current details, so a fragment that is created again shows the
            // edits made so far. A missing debtor resource becomes a null account id.
            final Page page = state.getPage(position);
            if (page == Page.ACCOUNT) {
                return EPaymentWizardAccountFragment.newInstanceEPayment(details.getDebtorResource() != null ? details.getDebtorResource().getId() : null);
            } else if (page == Page.AMOUNT) {
                return EPaymentAmountFragment.newInstance(details.getAmount().getValue(), AccountService.getAccountById(details.getDebtorResource() != null ? details.getDebtorResource().getId() : null));
            } else if (page == Page.AMOUNT_MIN) {
                return EPaymentAmountMinimumFragment.newInstance(details.getAmount().getValue(), details.getMinimumAmount(), details.getOrigAmount(), AccountService.getAccountById(details.getDebtorResource() != null ? details.getDebtorResource().getId() : null));
            } else if (page == Page.DATE) {
                // A null date and today's date are both passed as null; any other date is passed
                // as a java.util.Date. This matches how the date callback stores today.
                return EPaymentDateFragment.newInstance(details.getPaymentDate() == null || DateUtils.isToday(details.getPaymentDate().toDate().getTime()) ? null : details.getPaymentDate().toDate());
            } else if (page == Page.MESSAGE) {
                // Requires a non-null creditor resource; the message label string is also used as
                // the fragment's title.
                return EPaymentMessageFragment.newInstance(details.getCreditorResource().getMessage(), getString(R.string.payment_message_label), 999, false);
            } else if (page == Page.RECEIPT) {
                return PaymentReceiptFragment.newInstance(getDetails().getReceipt());
            } else {
                // All six pages have a branch, so this is reached only when the state yields a
                // null page for the position.
                throw new IllegalStateException("Fragment does not exists. Position: " + position);
            }
        }

        @Override
        public int getCount() {
            return state.getCount();
        }

        public boolean isLastPage(Fragment fragment) {
            // Example: in the three-page DK list, position 2 gives 2 + 1 == 3, so it is the last
            // page.
            return getPosition(fragment) + 1 == getCount();
        }
    }

    @Override
    public boolean isFirstPage(Fragment fragment) {
        return adapter.getPosition(fragment) == 0;
    }

    @Override
    public boolean isLastPage(Fragment fragment) {
        return adapter.isLastPage(fragment);
    }

    static Intent getLauncherIntent(Context context, Page page, EPaymentViewModel details) {
        return addExtra(new Intent(context, DefaultEPaymentEditDetailsActivity.class), page, details);
    }

    static Intent addExtra(Intent intent, Page page, EPaymentViewModel details) {
        intent.putExtra(EXTRA_PAGE, page);
        intent.putExtra(EXTRA_EPAYMENT, details);
        return intent;
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    protected int getTitleId() {
        return R.string.epayment_title;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle outState) {
        super.onCreate(outState);
        this.details = (EPaymentViewModel) getIntent().getSerializableExtra(EXTRA_EPAYMENT);
        final MobilebankViewPager viewPager = getViewPager();
        // The state must be set before the adapter is created, because the adapter's getCount and
        // getItem read it.
        this.state = PaymentConfigurationProvider.getPaymentConfiguration().getPaymentEditDetailState();
        viewPager.setAdapter(adapter = new EditDetailsViewPagerAdapter());
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the action bar subtitle in step with the page the user is on.
                getSupportActionBar().setSubtitle(state.getPage(position).getTitleId());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The first enum constant is ACCOUNT, which is also the first page in every State defined
        // here.
        getSupportActionBar().setSubtitle(Page.values()[0].getTitleId());
        getLinePageIndicator().setViewPager(viewPager);
        // Opens at the launch page's index within the configured list instead of always at the
        // first page.
        getViewPager().setCurrentItem(state.getPageIndex(getPage()));
    }

    private Page getPage() {
        return (Page) getIntent().getSerializableExtra(EXTRA_PAGE);
    }

    private EPaymentAmountFragment getAmountFragment() {
        // Position 1 is the amount slot in every State defined here; the offscreen limit keeps
        // that fragment registered.
        return (EPaymentAmountFragment) adapter.getRegisteredFragment(1);
    }

    @Override
    public void onChanged(AccountImpl account) {
        // Choosing an account updates the debtor, converts any amount to the account's currency,
        // and passes the account to the amount page. It then moves forward, so picking an account
        // is what advances from the first page.
        this.details.setDebtorResourceId(account.getId());
        if (this.details.getAmount() != null) {
            this.details.setAmount(details.getAmount().changeCurrency(account.getCurrency()));
        }
        getAmountFragment().setAccount(account);
        changePage();
    }

    @Override
    public void onInitialized(AccountImpl fromAccount) {
        getAmountFragment().setAccount(fromAccount);
    }

    @Override
    public void onAmountChanged(long value, boolean isValid) {
        if (isValid) {
            // Invalid input is ignored, so the details keep the last valid amount.
            this.details.setAmount(this.details.getAmount().changeValue(value));
        }
    }

    @Override
    public void onChanged(LocalDate localDate, boolean isValid) {
        // Today is stored as null, so "today" and "no date" are the same value, matching how the
        // date fragment is created.
        this.details.setPaymentDate(DateUtils.isToday(localDate.toDate().getTime()) ? null : localDate);
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isEpayment();
    }

    @Override
    public void onTextChanged(AbstractTextFragment fragment, String value, boolean isValid) {
        // Every text change is stored, valid or not.
        this.details.getCreditorResource().setMessage(value);
    }

    @Override
    public void onTextSelected(AbstractTextFragment fragment, String value, boolean isKeyboardAction) {

    }

    @Override
    public void onEditNext() {
        changePage();
    }

    @Override
    public void onEditDoneOrNext() {
        hideKeyboard();
        setResult();
        finish();
    }

    private void changePage() {
        // Moves forward unless the current page is the last one, in which case it finishes. For DK
        // on DATE, 2 < 3 - 1 is false, so the result is set and the activity closes.
        if (getViewPager().getCurrentItem() < adapter.getCount() - 1) {
            getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
        } else {
            setResult();
            finish();
        }
    }

    @Override
    public void onReceiptSelected(Receipt receipt) {
        details.setReceipt(receipt);
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // The result must be set before the super call finishes the activity, or the caller would
        // not receive the edited details.
        setResult();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first event of a back press, not the repeats sent
        // while the key is held.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            setResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Always returns RESULT_OK with the current details, including when the user leaves with back.
     */
    private void setResult() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_EPAYMENT, details);
        setResult(Activity.RESULT_OK, intent);
    }

    private void hideKeyboard() {
        final View view = getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Every lookup goes through getPages. get throws for an index out of range, and indexOf
     * returns -1 for a page the list lacks.
     */
    public static abstract class AbstractState implements State {

        @Override
        public Page getPage(int index) {
            return getPages().get(index);
        }

        @Override
        public int getPageIndex(Page page) {
            return getPages().indexOf(page);
        }

        @Override
        public int getCount() {
            return getPages().size();
        }

        public abstract List<Page> getPages();
    }

    public interface State {

        Page getPage(int index);

        int getPageIndex(Page page);

        int getCount();
    }

    protected EPaymentViewModel getDetails() {
        return details;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }



    public static class EPaymentWizardAccountFragment extends WizardAccountFragment {

        public static EPaymentWizardAccountFragment newInstanceEPayment(String accountId) {
            EPaymentWizardAccountFragment fragment = new EPaymentWizardAccountFragment();
            fragment.setArguments(WizardAccountFragment.getArguments(accountId));
            return fragment;
        }


        @Override
        protected boolean isEnabled(Account account) {
            // Only accounts in the app's configured currency can be selected as the debtor
            // account.
            return account.getCurrency().equals(MobilebankConfiguration.getInstance().getCurrency());
        }

    }
}
