/*
 * Opens the list of the user's trade orders. It adds OrdersFragment once under a fixed tag and
 * reuses it after recreation. The screen is secure and, like the order details screen, only
 * available when the service configuration enables the order book.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Hosts the orders fragment, the list of the user's active and completed trade orders.
 */
public class OrdersActivity extends AbstractTaskActivity {

    /**
     * The tag is prefixed with the class name so it is unique within the fragment manager.
     */
    private static final String TAG_INVESTMENT_ORDERS_FRAGMENT = OrdersActivity.class.getName() + "TAG_INVESTMENT_ORDERS_FRAGMENT";

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, OrdersActivity.class);
    }

    @Override
    protected int getTitleId() {
        return R.string.investment_widget_order_header;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the restored fragment is found by tag, so a second one is never added on
        // top.
        OrdersFragment fragment = (OrdersFragment) fm.findFragmentByTag(TAG_INVESTMENT_ORDERS_FRAGMENT);
        if (fragment == null) {
            fragment = OrdersFragment.newInstance();
            // The fragment fills the base activity's main content frame.
            fm.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_ORDERS_FRAGMENT).commit();
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    /**
     * Available where the order book is, as for the orders widget.
     */
    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Each link is null-checked, so a missing configuration or investment section reports
        // unavailable instead of failing.
        return serviceConfiguration != null && serviceConfiguration.getInvestment() != null && serviceConfiguration.getInvestment().isOrderBook();
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
