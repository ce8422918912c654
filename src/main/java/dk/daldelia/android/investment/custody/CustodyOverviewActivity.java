/*
 * Hosts the custody overview screen by placing a CustodyOverviewFragment in the main content
 * frame. The overridden flags mark the screen as secure, available for every service
 * configuration, and shown with an up button.
 */
package dk.daldelia.android.investment.custody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class CustodyOverviewActivity extends AbstractTaskActivity {

    private static final String TAG_INVESTMENT_OVERVIEW_FRAGMENT = CustodyOverviewActivity.class.getName() + "TAG_INVESTMENT_OVERVIEW_FRAGMENT";

    /**
     * A plain explicit intent with no extras, because the screen takes no input.
     */
    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, CustodyOverviewActivity.class);
    }

    @Override
    protected int getTitleId() {
        return R.string.investment_custody_overview_header;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is looked up by tag first because the FragmentManager restores fragments it
        // had added when the activity is re-created; adding one only when none is found prevents a
        // second copy on top of the restored one.
        CustodyOverviewFragment fragment = (CustodyOverviewFragment) fm.findFragmentByTag(TAG_INVESTMENT_OVERVIEW_FRAGMENT);
        if (fragment == null) {
            fragment = CustodyOverviewFragment.newInstance();
            fm.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_OVERVIEW_FRAGMENT).commit();
        }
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
