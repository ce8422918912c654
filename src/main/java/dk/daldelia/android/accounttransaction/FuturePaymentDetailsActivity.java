/*
 * Pages through an account's future payments, with one details fragment per list item, and runs
 * the actions on the payment shown. The list, account number and page travel as intent extras, and
 * the activity writes new values back into its own intent so they survive recreation. A worker
 * fragment added without a container reloads the list after a successful action. The shown
 * fragment reports its payment's status through setPaymentStatus, which decides the menu items.
 * Paying can first ask for a clearing choice in a separate activity, and the result is handed back
 * to the current fragment.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankViewPager;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoice;
import dk.daldelia.android.accounttransaction.model.FuturePaymentDetails;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

/**
 * Pages through the future payments of an account. The menu offers the actions the shown payment
 * allows (stop, restore, delete, pay now); after an action the list is fetched again.
 */
public class FuturePaymentDetailsActivity extends AbstractTaskActivity implements FuturePaymentDetailsFragment.Callback, FuturePaymentDetailsWorker.Callback {

    /**
     * The keys are prefixed with the class name. They are used both in the launcher intent and
     * when the activity updates its own intent.
     */
    private static final String DATA_SELECTED_POS = FuturePaymentDetailsActivity.class.getName() + ".selectedPos";
    private static final String DATA_ACCOUNT_NUMBER = FuturePaymentDetailsActivity.class.getName() + ".accountNumber";
    private static final String DATA_FUTURE_PAYMENT_LIST = FuturePaymentDetailsActivity.class.getName() + ".futurePaymentList";
    private static final String TAG_WORKER = FuturePaymentDetailsActivity.class.getName() + ".TAG_WORKER";
    /**
     * Matches the clearing choice result in onActivityResult.
     */
    private static final int REQUEST_CODE_CLEARING_CHOICE = 1;

    /**
     * Holds the details last reported by the shown fragment. It is null until the first report and
     * after each reload, and while it is null every action in the menu is hidden.
     */
    private FuturePaymentDetails currentPaymentDetails;

    public static Intent getLauncherIntent(final Context context, final int index, final String accountNumber, final FuturePaymentListItem[] list) {
        final Intent intent = new Intent(context, FuturePaymentDetailsActivity.class);
        intent.putExtra(DATA_SELECTED_POS, index);
        intent.putExtra(DATA_ACCOUNT_NUMBER, accountNumber);
        intent.putExtra(DATA_FUTURE_PAYMENT_LIST, list);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The worker is added only when none is registered under the tag, so a recreated activity
        // reuses the one the fragment manager restored instead of adding a second.
        if (getSupportFragmentManager().findFragmentByTag(TAG_WORKER) == null) {
            getSupportFragmentManager().beginTransaction().add(new FuturePaymentDetailsWorker(), TAG_WORKER).commit();
        }
        // Starts on the position from the intent, or 0 when it is absent. onSaveInstanceState
        // keeps that extra current.
        showPayments(getIntent().getIntExtra(DATA_SELECTED_POS, 0));
    }

    private void showPayments(final int selectedPos) {
        final MobilebankViewPager viewpager = getViewPager();
        // A new adapter is built from the list in the intent on each call, so after a reload the
        // pager shows the replaced list.
        viewpager.setAdapter(new FuturePaymentPagerAdapter(MobilebankApplication.getArray(getIntent().getSerializableExtra(DATA_FUTURE_PAYMENT_LIST), FuturePaymentListItem.class)));
        viewpager.setCurrentItem(selectedPos);
        // The indicator is bound again so that it follows the new adapter and page.
        getLinePageIndicator().setViewPager(viewpager, selectedPos);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page is stored in the intent rather than in the bundle, because onCreate reads it
        // only from the intent.
        getIntent().putExtra(DATA_SELECTED_POS, getViewPager().getCurrentItem());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.futurepayment_details_menu, menu);
        // An action is shown only when the details are known and allow it. With details still
        // null, all four items are hidden.
        final FuturePaymentDetails details = currentPaymentDetails;
        menu.findItem(R.id.action_futurepayment_stop).setVisible(details != null && details.isStoppable());
        menu.findItem(R.id.action_futurepayment_restore).setVisible(details != null && details.isResumable());
        menu.findItem(R.id.action_futurepayment_delete).setVisible(details != null && details.isDeletable());
        menu.findItem(R.id.action_futurepayment_pay).setVisible(details != null && details.isPayNowAvailable());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final FuturePaymentDetailsFragment fragment = getCurrentFragment();
        final int itemId = item.getItemId();
        // With no fragment at the current page, any item falls through to the default handling.
        if (fragment == null) {
            return super.onOptionsItemSelected(item);
        } else if (itemId == R.id.action_futurepayment_stop) {
            return fragment.stopFuturePayment();
        } else if (itemId == R.id.action_futurepayment_restore) {
            return fragment.restoreFuturePayment();
        } else if (itemId == R.id.action_futurepayment_delete) {
            return fragment.deleteFuturePayment();
        } else if (itemId == R.id.action_futurepayment_pay) {
            // Paying starts without a clearing choice. A choice picked later arrives in
            // onActivityResult and is passed to this same method.
            fragment.payFuturePayment(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unchecked")
    private FuturePaymentDetailsFragment getCurrentFragment() {
        final FuturePaymentPagerAdapter adapter = (FuturePaymentPagerAdapter) getViewPager().getAdapter();
        // Looks up the fragment the adapter registered for the current page. It is null when there
        // is no adapter.
        return adapter == null ? null : adapter.getRegisteredFragment(getViewPager().getCurrentItem());
    }

    @Override
    public void actionExecuted(final boolean statusSucceeded, final String text) {
        // The message is shown whether or not the action succeeded. Only a success reloads the
        // list, for the account number taken from the intent.
        if (text != null) {
            DefaultToast.showLongToast(text);
        }
        if (statusSucceeded) {
            final FuturePaymentDetailsWorker worker = (FuturePaymentDetailsWorker) getSupportFragmentManager().findFragmentByTag(TAG_WORKER);
            if (worker != null) {
                worker.getFuturePayments(getIntent().getStringExtra(DATA_ACCOUNT_NUMBER));
            }
        }
    }

    @Override
    public void futurePaymentsLoaded(final FuturePaymentListItem[] futurePaymentListItems) {
        // An empty list means no payments are left, so the activity closes instead of showing an
        // empty pager.
        if (futurePaymentListItems.length == 0) {
            finish();
            return;
        }
        // The new list is stored in the intent so that showPayments and any later recreation both
        // use it.
        getIntent().putExtra(DATA_FUTURE_PAYMENT_LIST, futurePaymentListItems);
        // The old details may belong to a removed payment. Clearing them hides the actions until
        // the fragment on the new page reports its status.
        currentPaymentDetails = null;
        invalidateOptionsMenu();
        // Keeps the current page but clamps it to the last item. For example, on page index 3 with
        // two payments left, it shows index 1.
        showPayments(Math.min(getViewPager().getCurrentItem(), futurePaymentListItems.length - 1));
    }

    @Override
    public void setPaymentStatus(final FuturePaymentDetails futurePaymentDetails) {
        currentPaymentDetails = futurePaymentDetails;
        invalidateOptionsMenu();
    }

    @Override
    public void showClearingChoice(final FuturePaymentClearingChoice[] futurePaymentClearingChoices) {
        startActivityForResult(FuturePaymentClearingChoiceActivity.getLauncherIntent(this, futurePaymentClearingChoices), REQUEST_CODE_CLEARING_CHOICE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result with a fragment on the current page leads to the pay call.
        if (requestCode == REQUEST_CODE_CLEARING_CHOICE && resultCode == Activity.RESULT_OK && getCurrentFragment() != null) {
            getCurrentFragment().payFuturePayment((FuturePaymentClearingChoice) data.getSerializableExtra(FuturePaymentClearingChoiceActivity.DATA_CLEARING_CHOICE));
        }
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    protected int getTitleId() {
        return R.string.transactions_futurePayments_label;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    private class FuturePaymentPagerAdapter extends MobilbankFragmentStatePagerAdapter<FuturePaymentDetailsFragment> {
        private final FuturePaymentListItem[] futurePayments;

        FuturePaymentPagerAdapter(final FuturePaymentListItem[] futurePayments) {
            super(getSupportFragmentManager());
            this.futurePayments = futurePayments;
        }

        @Override
        public Fragment getItem(final int position) {
            // Each page gets a new fragment built from its list item.
            return FuturePaymentDetailsFragment.newInstance(futurePayments[position]);
        }

        @Override
        public int getCount() {
            // A null array gives no pages.
            return futurePayments != null ? futurePayments.length : 0;
        }
    }
}
