/*
 * Opens the details of one trade order from a deposit id and a trade order id carried in the
 * intent. It adds OrderDetailsFragment once under a fixed tag and finds it again after the
 * activity is recreated. When the user confirms deletion, questionOk uses the request code to send
 * the confirmation back to that fragment's deleteOrder. The screen is secure and is only offered
 * when the service configuration enables the order book.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.TradeOrderKey;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Hosts the details of one trade order, from which the order is edited or deleted; deleting may
 * need signing, hence a signing activity.
 */
public class OrderDetailsActivity extends AbstractSignActivity {

    /**
     * Package-visible so OrderDetailsFragment can hand it to the confirmation dialog; questionOk
     * matches on it to route the confirmed delete back to the fragment.
     */
    static final int REQUEST_CODE_DELETE_ORDER = 1;

    /**
     * Each key is prefixed with the class name so it cannot clash with extras or tags from other
     * screens.
     */
    private static final String TAG_INVESTMENT_ORDER_DETAILS_FRAGMENT = OrderDetailsActivity.class.getName() + "TAG_INVESTMENT_ORDER_DETAILS_FRAGMENT";
    private static final String DATA_INVESTMENT_DEPOSIT_ID = OrderDetailsActivity.class.getName() + "DATA_INVESTMENT_DEPOSIT_ID";
    private static final String DATA_INVESTMENT_TRADE_ORDER_ID = OrderDetailsActivity.class.getName() + "DATA_INVESTMENT_TRADE_ORDER_ID";

    /**
     * Only the two ids of the key are passed on, so any kind of order (list item, order, details)
     * can open the screen.
     */
    public static Intent getLauncherIntent(Context context, TradeOrderKey tradeOrderKey) {
        // Only the two strings travel in the intent; onCreate reads them back by the same keys.
        Intent intent = new Intent(context, OrderDetailsActivity.class);
        intent.putExtra(DATA_INVESTMENT_DEPOSIT_ID, tradeOrderKey.getDepositId());
        intent.putExtra(DATA_INVESTMENT_TRADE_ORDER_ID, tradeOrderKey.getTradeOrderId());
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.investment_order_details_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up first to avoid adding a second copy.
        OrderDetailsFragment fragment = (OrderDetailsFragment) fm.findFragmentByTag(TAG_INVESTMENT_ORDER_DETAILS_FRAGMENT);
        if (fragment == null) {
            // Both ids may be null if the activity was started without this class's launcher
            // intent, and they are passed on unchanged.
            fragment = OrderDetailsFragment.newInstance(getIntent().getStringExtra(DATA_INVESTMENT_DEPOSIT_ID), getIntent().getStringExtra(DATA_INVESTMENT_TRADE_ORDER_ID));
            fm.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_ORDER_DETAILS_FRAGMENT).commit();
        }
    }

    @Override
    public void questionOk(int requestCode) {
        if (requestCode == REQUEST_CODE_DELETE_ORDER) {
            ((OrderDetailsFragment) getSupportFragmentManager().findFragmentByTag(TAG_INVESTMENT_ORDER_DETAILS_FRAGMENT)).deleteOrder();
        } else {
            // Other request codes, such as those from signing, fall through to the base activity.
            super.questionOk(requestCode);
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Each link of the chain is checked, so a missing configuration or investment section
        // yields false rather than an exception.
        return serviceConfiguration != null && serviceConfiguration.getInvestment() != null && serviceConfiguration.getInvestment().isOrderBook();
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
