/*
 * Opens the favorite securities screen by placing a single FavoriteListFragment in the base
 * activity's main content frame. The screen shows an up arrow, is marked secure, and reports
 * itself available for any service configuration.
 */
package dk.daldelia.android.investment.favorites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Activity hosting the list of Investment Favorite Securities
 */
public class FavoriteListActivity extends AbstractTaskActivity {

    /**
     * Tag used to find the fragment that the FragmentManager restores after recreation.
     */
    private static final String TAG = FavoriteListActivity.class.getName() + ".TAG";
    private FavoriteListFragment mFragment;

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, FavoriteListActivity.class);
    }

    @Override
    protected int getTitleId() {
        return R.string.investment_favorite_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reusing the restored fragment keeps a second copy from being added on top of it when the
        // activity is recreated.
        mFragment = (FavoriteListFragment) fragmentManager.findFragmentByTag(TAG);
        if (mFragment == null) {
            mFragment = FavoriteListFragment.newInstance();
            fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), mFragment, TAG).commit();
        }
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Returns true whatever configuration is passed.
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }
}
