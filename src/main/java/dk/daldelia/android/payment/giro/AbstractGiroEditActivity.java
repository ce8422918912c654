/*
 * Edits one card payment as a wizard whose pages sit in a view pager. The payment comes in as a
 * serializable intent extra, is taken from saved state after recreation, and is changed in place
 * by callbacks from the account, amount, date and text fragments. Each page change writes the
 * selected page back into the launching intent, so a recreated activity reopens on that page. Back
 * press and finishing after the last page both return the payment with RESULT_OK. Subclasses
 * supply the adapter, which maps pages to positions and keeps the live fragments by page.
 */
package dk.daldelia.android.payment.giro;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.AmountFragment;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;

public abstract class AbstractGiroEditActivity extends AbstractTaskActivity implements EditDoneInterface, WizardAccountFragment.OnAccountSelectedListener, AbstractAmountFragment.OnAmountChangedListener, AbstractDateFragment.OnDateChangedListener, AbstractTextFragment.Callback, OnNavigationListener {
    private static final String DATA_PAYMENT = GiroEditActivity.class.getName() + "Payment";
    /**
     * Package-visible because the adapter's addPage also uses it as the key for the page in each
     * fragment's arguments.
     */
    static final String DATA_PAGE = GiroEditActivity.class.getName() + "Page";
    private static final String DATA_MODE = GiroEditActivity.class.getName() + "Mode";

    private PaymentCard payment;
    AbstractGiroAdapter adapter;

    public AbstractGiroEditActivity() {
    }

    /**
     * Fills the intent the caller passes in instead of creating one, so the caller chooses which
     * concrete subclass to start, and returns that same intent.
     */
    public static Intent newInstance(Intent intent, Payment<PaymentResourceCreditorPaymentCard> payment, GiroPage page, EditMode editMode) {
        intent.putExtra(DATA_PAYMENT, payment);
        intent.putExtra(DATA_PAGE, page);
        intent.putExtra(DATA_MODE, editMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is preferred over the extra, so edits made before the activity was recreated
        // are kept; the extra still holds the payment as first passed in.
        payment = (PaymentCard) (savedInstanceState != null && savedInstanceState.containsKey(DATA_PAYMENT)
                ? savedInstanceState.getSerializable(DATA_PAYMENT)
                : getIntent().getSerializableExtra(DATA_PAYMENT));
        // Expects the intent to carry a page under DATA_PAGE, because the subtitle is read from it
        // before the pager exists.
        getSupportActionBar().setSubtitle(getCurrentPage().getTitleId());
        // The edit mode is read only from the intent, since nothing here changes it.
        EditMode editMode = (EditMode) getIntent().getSerializableExtra(DATA_MODE);
        getViewPager().setAdapter(adapter = getNewAdapter(editMode));
        getLinePageIndicator().setViewPager(getViewPager());
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // Not used
            }

            @Override
            public void onPageSelected(final int position) {
                final GiroPage page;
                // If the adapter maps no page to this position, the page already stored in the
                // intent is kept, so the subtitle stays as it was.
                if (adapter.getPage(position) != null) {
                    page= adapter.getPage(position);
                } else {
                    page = getCurrentPage();
                }
                // Storing the page in the intent lets getCurrentPage, and so a recreated onCreate,
                // go back to the page the user last saw.
                getIntent().putExtra(AbstractGiroEditActivity.DATA_PAGE, page);
                getSupportActionBar().setSubtitle(page.getTitleId());
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                // Not used
            }
        });

        getViewPager().setCurrentItem(adapter.getPagePos(getCurrentPage()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_PAYMENT, payment);
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.giro_title;
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isPaymentCard();
    }

    protected AbstractGiroAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onEditDoneOrNext() {
        // The result is set before finish so it reaches the caller.
        saveGiroVO();
        finish();
    }

    @Override
    public void onEditNext() {
        nextPage();
    }

    @Override
    public void onBackPressed() {
        // Leaving by back also returns the edited payment; the result has to be set before super
        // finishes the activity.
        saveGiroVO();
        super.onBackPressed();
    }

    protected PaymentCard getPaymentVO() {
        return payment;
    }

    /**
     * Moves an existing amount to the new account's currency and keeps its value, updates the
     * amount page only if its fragment is currently instantiated, then moves on.
     */
    @Override
    public void onChanged(final AccountImpl account) {
        payment.getDebtorResource().setId(account.getId());
        if (payment.getAmount() != null) {
            payment.setAmount(payment.getAmount().changeCurrency(account.getCurrency()));
        }
        AmountFragment amountFragment = adapter.getFragment(GiroPage.AMOUNT);
        if (amountFragment != null) {
            amountFragment.setAccount(account);
        }
        nextPage();
    }

    @Override
    public void onInitialized(final AccountImpl account) {
        // Do nothing;
    }

    @Override
    public void onAmountChanged(final long value, final boolean valid) {
        // Invalid input is ignored, so the payment keeps the last valid amount.
        if (!valid) {
            return;
        }
        if (payment.getAmount() != null) {
            payment.setAmount(payment.getAmount().changeValue(value));
        } else {
            // With no amount yet, a default amount is built from the value; otherwise only the
            // value of the existing amount is replaced.
            payment.setAmount(Amount.createDefaultAmount(value));
        }
    }

    @Override
    public void onChanged(final LocalDate date, final boolean valid) {
        // Today is stored as null and any other date as given; the valid flag is not checked.
        payment.setPaymentDate(DateUtils.isToday(date.toDate().getTime()) ? null : date);
    }

    @Override
    public void onTextChanged(final AbstractTextFragment fragment, final String text, final boolean valid) {
        // Compares by identity with the fragments registered for the two message pages; text from
        // any other fragment is dropped.
        if (fragment == adapter.getFragment(GiroPage.SENDER_MESSAGE)) {
            payment.getDebtorResource().setMessage(text);
        } else if (fragment == adapter.getFragment(GiroPage.RECEIVER_MESSAGE)) {
            payment.getCreditorResource().setMessage(text);
        }
    }

    @Override
    public void onTextSelected(final AbstractTextFragment fragment, final String text, final boolean primary) {
        // Selected text counts as valid. A primary selection moves on one page, any other ends the
        // edit at once.
        onTextChanged(fragment, text, true);
        if (primary) {
            nextPage();
        } else {
            onEditDoneOrNext();
        }
    }

    protected void nextPage() {
        // For example, with 4 pages and the pager on position 3, 3 + 1 is not below 4, so the edit
        // finishes instead of moving on.
        if (getViewPager().getCurrentItem() + 1 < adapter.getCount()) {
            getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
        } else {
            onEditDoneOrNext();
        }
    }

    private GiroPage getCurrentPage() {
        return (GiroPage) getIntent().getSerializableExtra(DATA_PAGE);
    }

    /**
     * The whole payment goes back under the outbox key; the caller reads it from the RESULT_OK
     * data.
     */
    private void saveGiroVO() {
        // Save result in intent
        Intent data = new Intent();
        data.putExtra(OutboxDetailsActivityDK.DATA_GIRO, payment);
        setResult(RESULT_OK, data);
    }

    abstract AbstractGiroAdapter getNewAdapter(EditMode editMode);

    protected abstract class AbstractGiroAdapter extends MobilbankFragmentStatePagerAdapter<Fragment> {
        /**
         * Holds only fragments the pager has currently instantiated, so a lookup by page returns
         * null for a page that is off screen or destroyed.
         */
        private Map<GiroPage, Fragment> registeredPages = new HashMap<GiroPage, Fragment>();

        public AbstractGiroAdapter() {
            super(AbstractGiroEditActivity.this.getSupportFragmentManager());
        }

        @SuppressWarnings("unchecked")
        public <T extends Fragment> T getFragment(final GiroPage page) {
            return (T) registeredPages.get(page);
        }

        @Override
        public Fragment instantiateItem(final ViewGroup container, final int position) {
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Registers by page rather than position so callbacks can find a fragment whatever
            // order the subclass gives its pages.
            registeredPages.put(getPage(position), fragment);
            return fragment;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Removed before super destroys it, so no destroyed fragment can still be found by
            // getFragment.
            registeredPages.remove(getPage(position));
            super.destroyItem(container, position, object);
        }

        protected void clearMap() {
            registeredPages.clear();
        }

        protected Fragment addPage(Fragment newFragment, GiroPage page) {
            // Needs the fragment to already have an arguments bundle; the page goes into it under
            // DATA_PAGE, and the same fragment is returned.
            newFragment.getArguments().putSerializable(AbstractGiroEditActivity.DATA_PAGE, page);
            return newFragment;
        }

        @Override
        public int getItemPosition(final Object object) {
            // POSITION_NONE makes the pager rebuild every fragment when the data set changes, so
            // subclasses can change which pages are shown.
            return POSITION_NONE;
        }

        abstract boolean isLastPage(final Fragment fragment);

        /**
         * May return null for a position; onPageSelected then keeps the current page.
         */
        abstract GiroPage getPage(final int item);

        abstract int getPagePos(final GiroPage page);
    }
}
