/*
 * Hosts the security search fragment and opens security details when the fragment reports a
 * selection. A custody passed through the launch intent is handed to the fragment when it is first
 * created and forwarded with each selected security.
 */
package dk.daldelia.android.investment.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.security.SecurityDetailsActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class SecuritySearchActivity extends AbstractTaskActivity implements SecuritySearchFragment.Callback {
    /**
     * Both keys are prefixed with the class name so they do not clash with other extras or tags.
     */
    private static final String TAG_INVESTMENT_SEARCH_FRAGMENT = SecuritySearchActivity.class.getName() + "TAG_INVESTMENT_SEARCH_FRAGMENT";
    private static final String DATA_SELECTED_CUSTODY = SecuritySearchActivity.class.getName() + "DATA_SELECTED_CUSTODY";

    private CustodyDetailsModel mCustodyDetailsModel;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, SecuritySearchActivity.class);
    }

    public static Intent getLauncherIntent(Context context, CustodyDetailsModel custodyDetailsModel) {
        Intent intent = new Intent(context, SecuritySearchActivity.class);

        intent.putExtra(DATA_SELECTED_CUSTODY, custodyDetailsModel);

        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.investment_search_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag, so a new one
        // is added only when none is found.
        final SecuritySearchFragment fragment = (SecuritySearchFragment) fragmentManager.findFragmentByTag(TAG_INVESTMENT_SEARCH_FRAGMENT);

        // Read on every onCreate and null when the launcher without a custody was used.
        mCustodyDetailsModel = (CustodyDetailsModel) getIntent().getSerializableExtra(DATA_SELECTED_CUSTODY);
        if (fragment == null) {
            SecuritySearchFragment newFragment = mCustodyDetailsModel != null ? SecuritySearchFragment.newInstance(mCustodyDetailsModel) : SecuritySearchFragment.newInstance();
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), newFragment, TAG_INVESTMENT_SEARCH_FRAGMENT).commit();
        }
    }

    @Override
    public void onSecuritySelected(SecurityModel securityModel) {
        // The custody is forwarded even when null.
        Intent intent = SecurityDetailsActivity.getLauncherIntent(this, securityModel, mCustodyDetailsModel);
        startActivity(intent);
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
