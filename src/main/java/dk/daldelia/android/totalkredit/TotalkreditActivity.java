/*
 * Secure screen that hosts TotalkreditFragment in the main content frame, under the title resource
 * and with an up button in the action bar.
 */
package dk.daldelia.android.totalkredit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class TotalkreditActivity extends AbstractTaskActivity {

    /**
     * Fragment tag used to find the existing fragment after the activity is recreated.
     */
    private static final String TAG = TotalkreditActivity.class.getName() + ".TAG";

    private TotalkreditFragment mFragment;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, TotalkreditActivity.class);
    }

    @Override
    protected int getTitleId() {
        return R.string.totalkredit_title;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only on the first creation, which avoids stacking duplicates.
        mFragment = (TotalkreditFragment) fragmentManager.findFragmentByTag(TAG);
        if (mFragment == null) {
            mFragment = TotalkreditFragment.newInstance();
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), mFragment, TAG).commit();
        }
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
