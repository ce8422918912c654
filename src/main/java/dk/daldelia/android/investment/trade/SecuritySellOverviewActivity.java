/*
 * Hosts the sell-overview fragment and turns the user's choice of a holding into a launch of the
 * trade screen. The fragment is created once, with the custody model from the launch intent when
 * one was given and without it otherwise. When the fragment reports a chosen asset, the deposit
 * and quantity are wrapped in a single CustodySecurity and passed to SecurityTradeActivity.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyAsset;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodySecurity;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class SecuritySellOverviewActivity extends AbstractTaskActivity implements SecuritySellOverviewFragment.Callback{

    private static final String TAG_INVESTMENT_SELL_OVERVIEW_FRAGMENT = SecuritySellOverviewActivity.class.getName() + "TAG_INVESTMENT_SELL_OVERVIEW_FRAGMENT";
    /**
     * Extra key for the serialized custody model; the class-name prefix keeps it unique.
     */
    private static final String DATA_INVESTMENT_CUSTODY = SecuritySellOverviewActivity.class.getName() + "DATA_INVESTMENT_CUSTODY";

    /**
     * An intent without the custody extra, which leads onCreate to build the fragment through its
     * no-argument factory.
     */
    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, SecuritySellOverviewActivity.class);
    }
    public static Intent getLauncherIntent(Context context, CustodyDetailsModel custodyDetailsModel) {
        Intent intent = new Intent(context, SecuritySellOverviewActivity.class);
        intent.putExtra(DATA_INVESTMENT_CUSTODY, custodyDetailsModel);
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.investment_trade_sell;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        // Always reports the service as available, whatever the configuration.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag, so a new one
        // is added only when none is found, which avoids stacking two.
        SecuritySellOverviewFragment fragment = (SecuritySellOverviewFragment) fragmentManager.findFragmentByTag(TAG_INVESTMENT_SELL_OVERVIEW_FRAGMENT);
        if (fragment == null) {
            // getSerializableExtra returns null when the activity was started through the
            // one-argument launcher.
            CustodyDetailsModel custodyDetailsModel = (CustodyDetailsModel) getIntent().getSerializableExtra(DATA_INVESTMENT_CUSTODY);
            fragment = custodyDetailsModel == null ?
                    SecuritySellOverviewFragment.newInstance() :
                    SecuritySellOverviewFragment.newInstance(custodyDetailsModel);
            
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_SELL_OVERVIEW_FRAGMENT).commit();
        }
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    public void onCustodyAssetSelected(CustodyDetailsModel deposit, CustodyAsset custodyAsset) {
        // Builds a one-element holdings array from the chosen deposit and the asset's quantity for
        // the trade screen.
        CustodySecurity security = new CustodySecurity();
        security.setDeposit(deposit);
        security.setQuantity(custodyAsset.getQuantity());
        startActivity(SecurityTradeActivity.getLauncherIntent(this, custodyAsset.getSecurity(), new CustodySecurity[]{security}, false));
    }
}
