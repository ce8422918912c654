/*
 * Hosts the buy or sell screen for a security and reacts to what the trade form reports. The
 * static getLauncherIntent overloads pack the starting data into extras. onCreate reads them back
 * and adds one SecurityTradeFragment, chosen by which extras are present, and the fragment then
 * drives the flow through the Callback methods. A prepared order is shown in a pre-order dialog, a
 * confirmed question makes the fragment place the order, and a created order opens its details and
 * closes this screen with RESULT_OK. Uncertain outcomes and price changes are reported in error
 * dialogs while the screen stays open.
 */
package dk.daldelia.android.investment.trade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodySecurity;
import dk.daldelia.android.investment.model.PreOrderDetails;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.TradeOrder;
import dk.daldelia.android.investment.model.TradeOrderDetails;
import dk.daldelia.android.investment.model.TradeType;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class SecurityTradeActivity extends AbstractSignActivity implements SecurityTradeFragment.Callback, GenericDialog.Callback {

    private static final int REQ_TRADE_CONFIRM_DIALOG_REQUEST_CODE = 852;

    /**
     * Extra keys, each prefixed with the class name; the is-buy flag is read with a default of
     * true, so an intent that leaves it out opens a buy screen.
     */
    private static final String DATA_INVESTMENT_TRADE_IS_BUY =
            SecurityTradeActivity.class.getName() + "DATA_INVESTMENT_TRADE_IS_BUY";
    private static final String DATA_INVESTMENT_TRADE_ORDER_DETAILS =
            SecurityTradeActivity.class.getName() + "DATA_INVESTMENT_TRADE_ORDER_DETAILS";
    private static final String DATA_INVESTMENT_SECURITY =
            SecurityTradeActivity.class.getName() + "DATA_INVESTMENT_SECURITY";
    private static final String DATA_INVESTMENT_CUSTODY =
            SecurityTradeActivity.class.getName() + "DATA_INVESTMENT_CUSTODY";
    private static final String DATA_INVESTMENT_SECURITY_DETAILS =
            SecurityTradeActivity.class.getName() + "DATA_INVESTMENT_SECURITY_DETAILS";
    private static final String DATA_INVESTMENT_SECURITY_EXTRA_DETAILS =
            SecurityTradeActivity.class.getName() + "DATA_INVESTMENT_SECURITY_EXTRA_DETAILS";
    private static final String DATA_INVESTMENT_CUSTODY_SECURITIES =
            SecurityTradeActivity.class.getName() + "DATA_INVESTMENT_CUSTODY_SECURITIES";

    private static final String TAG_INVESTMENT_TRADE_FRAGMENT =
            SecurityTradeActivity.class.getName() + "TAG_INVESTMENT_TRADE_FRAGMENT";

    private String TAG = SecurityTradeActivity.class.getName();

    /**
     * Starts from full security details and a fixed custody; the is-buy flag is passed through
     * unchanged.
     */
    public static Intent getLauncherIntent(Context context, final SecurityDetailsModel security, final SecurityExtraDetails securityExtraDetails, final CustodyDetailsModel custody, boolean isBuy) {
        Intent intent = new Intent(context, SecurityTradeActivity.class);
        intent.putExtra(DATA_INVESTMENT_SECURITY_DETAILS, security);
        intent.putExtra(DATA_INVESTMENT_SECURITY_EXTRA_DETAILS, securityExtraDetails);
        intent.putExtra(DATA_INVESTMENT_CUSTODY, custody);
        intent.putExtra(DATA_INVESTMENT_TRADE_IS_BUY, isBuy);

        return intent;
    }

    /**
     * The screen is a sale only when custody securities are given; with null the flag is left out
     * and onCreate falls back to buy. A non-null array gives isBuy false, and a null one gives
     * isBuy true.
     */
    public static Intent getLauncherIntent(Context context, SecurityDetailsModel security, SecurityExtraDetails securityExtraDetails, CustodySecurity[] custodySecurities) {
        Intent intent = new Intent(context, SecurityTradeActivity.class);
        intent.putExtra(DATA_INVESTMENT_SECURITY_DETAILS, security);
        intent.putExtra(DATA_INVESTMENT_SECURITY_EXTRA_DETAILS, securityExtraDetails);
        if (custodySecurities != null) {
            intent.putExtra(DATA_INVESTMENT_CUSTODY_SECURITIES, custodySecurities);
            intent.putExtra(DATA_INVESTMENT_TRADE_IS_BUY, false);
        }
        return intent;
    }

    /**
     * Starts from a security summary; onCreate uses it only when no full details are present.
     */
    public static Intent getLauncherIntent(Context context, SecurityModel security, CustodySecurity[] custodySecurities, boolean isBuy) {
        Intent intent = new Intent(context, SecurityTradeActivity.class);
        intent.putExtra(DATA_INVESTMENT_SECURITY, security);
        intent.putExtra(DATA_INVESTMENT_CUSTODY_SECURITIES, custodySecurities);
        intent.putExtra(DATA_INVESTMENT_TRADE_IS_BUY, isBuy);

        return intent;
    }

    public static Intent getLauncherIntent(Context context, TradeOrderDetails tradeOrderDetails) {
        Intent intent = new Intent(context, SecurityTradeActivity.class);
        intent.putExtra(DATA_INVESTMENT_TRADE_ORDER_DETAILS, tradeOrderDetails);
        // Only a BUY trade type opens a buy screen; any other type, or none, opens a sell screen.
        intent.putExtra(DATA_INVESTMENT_TRADE_IS_BUY, TradeType.BUY.equals(tradeOrderDetails.getTradeType()));

        return intent;
    }

    @Override
    protected int getTitleId() {
        // No title resource is supplied here; onCreate sets the title from the buy or sell string
        // instead.
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isBuy = this.getIntent().getBooleanExtra(DATA_INVESTMENT_TRADE_IS_BUY, true);
        SecurityModel security = (SecurityModel) this.getIntent().getExtras().get(DATA_INVESTMENT_SECURITY);
        SecurityDetailsModel securityDetails = (SecurityDetailsModel) this.getIntent().getExtras().get(DATA_INVESTMENT_SECURITY_DETAILS);
        SecurityExtraDetails securityExtraDetails = (SecurityExtraDetails) this.getIntent().getExtras().get(DATA_INVESTMENT_SECURITY_EXTRA_DETAILS);
        CustodyDetailsModel custody = (CustodyDetailsModel) this.getIntent().getExtras().get(DATA_INVESTMENT_CUSTODY);
        CustodySecurity[] custodySecurities = (CustodySecurity[]) this.getIntent().getExtras().get(DATA_INVESTMENT_CUSTODY_SECURITIES);
        TradeOrderDetails tradeOrderDetails = (TradeOrderDetails) this.getIntent().getExtras().get(DATA_INVESTMENT_TRADE_ORDER_DETAILS);

        setTitle(getString(isBuy == true ? R.string.investment_trade_buy : R.string.investment_trade_sell));

        FragmentManager manager = getSupportFragmentManager();

        // After recreation the fragment manager restores the tagged fragment, so it is looked up
        // first and a new one is added only when none exists; otherwise a second form would be
        // stacked over the restored one.
        SecurityTradeFragment fragment =
                (SecurityTradeFragment) manager.findFragmentByTag(TAG_INVESTMENT_TRADE_FRAGMENT);

        if (fragment == null) {
            // Chosen in order of precedence: order details first, then the summary security when
            // no full details came, else the full-details form, which receives null details when
            // neither was passed.
            fragment = tradeOrderDetails != null ? SecurityTradeFragment.newInstance(tradeOrderDetails) : securityDetails == null && security != null ? SecurityTradeFragment.newInstance(security, custodySecurities, isBuy, custody) : SecurityTradeFragment.newInstance(securityDetails, securityExtraDetails, custodySecurities, isBuy, custody);
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(getMainContentFrameResourceId(),
                    fragment,
                    TAG_INVESTMENT_TRADE_FRAGMENT).commit();
        }
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Trading is offered only when the configuration and its investment part are present and
        // trading is switched on; a missing part counts as unavailable.
        return (serviceConfiguration == null || serviceConfiguration.getInvestment() == null) ? false : serviceConfiguration.getInvestment().isTrade();
    }

    /**
     * Looks the form up by the tag used in onCreate, so it also finds a fragment restored after
     * recreation.
     */
    private SecurityTradeFragment getFragment() {
        return (SecurityTradeFragment)getSupportFragmentManager().findFragmentByTag(TAG_INVESTMENT_TRADE_FRAGMENT);
    }

    @Override
    public void onTradeOrderCreated(TradeOrder tradeOrder) {
        Log.d(TAG, "Trade order created with id: " + tradeOrder.getId());
        // The result is set before finish so that the caller receives RESULT_OK, while the order
        // details screen takes this one's place.
        setResult(Activity.RESULT_OK);
        startActivity(OrderDetailsActivity.getLauncherIntent(SecurityTradeActivity.this, tradeOrder));
        finish();
    }

    @Override
    public void onTradeOrderMaybeCreated() {
        // The order may or may not exist, so the screen stays open and only shows the
        // unknown-result message.
        commitErrorDialog(getString(R.string.investment_trade_placeorder), getString(R.string.investment_trade_unknownresult), false, 0, 1);
    }

    @Override
    public void onPriceChanged(String info) {
        // The text the form reports is shown as it is, and the screen stays open.
        commitErrorDialog(getString(R.string.investment_trade_placeorder), info, false, 0, 1);
    }

    @Override
    public void onTradeOrderPrepared(PreOrderDetails preOrderDetails) {
        // The prepared order is shown for confirmation in a PreOrderDialogFragment.
        showCustomDialog(PreOrderDialogFragment.newInstance(preOrderDetails));
    }

    @Override
    public void questionOk(int requestCode) {
        // The request code is not checked, so any confirmed question places the order through the
        // form found by tag.
        getFragment().placeOrder();
    }

    /**
     * Cancelling does nothing; the form stays open unchanged.
     */
    @Override
    public void questionCancelled(int requestCode) {

    }

    /**
     * Acknowledging an alert needs no action; the screen stays open.
     */
    @Override
    public void alertOk(int requestCode) {

    }
}
