/*
 * Shows the details of one custody by hosting a CustodyFragment in the base activity's main
 * content frame. The custody is passed in the launch intent as a CustodyDetailsModel. Unlike the
 * popup activities, it sets up no toolbar of its own and reports isSecure as true.
 */
package dk.daldelia.android.investment.custody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class CustodyActivity extends AbstractTaskActivity {

    private static final String TAG_INVESTMENT_CUSTODY_FRAGMENT = CustodyActivity.class.getName() + "TAG_INVESTMENT_CUSTODY_FRAGMENT";
    private static final String TAG_INVESTMENT_CUSTODY_SELECTED = CustodyActivity.class.getName() + "TAG_INVESTMENT_CUSTODY_SELECTED";

    public static Intent getLauncherIntent(final Context context, final CustodyDetailsModel custody) {
        Intent intent = new Intent(context, CustodyActivity.class);
        // onCreate reads this back with getSerializableExtra and a cast to CustodyDetailsModel.
        intent.putExtra(TAG_INVESTMENT_CUSTODY_SELECTED, custody);
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.custody_content_title;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() { return true; }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration config) {
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fm = getSupportFragmentManager();
        // The tag lookup keeps a restored fragment and avoids adding a second one.
        CustodyFragment frag = (CustodyFragment) fm.findFragmentByTag(TAG_INVESTMENT_CUSTODY_FRAGMENT);
        if (frag == null) {
            // The extra is read only when no fragment exists yet.
            frag = CustodyFragment.newInstance((CustodyDetailsModel) getIntent().getSerializableExtra(TAG_INVESTMENT_CUSTODY_SELECTED));
            // Uses the base class's main content frame instead of a getContentFrame override like
            // the popup activities use.
            fm.beginTransaction().add(getMainContentFrameResourceId(), frag, TAG_INVESTMENT_CUSTODY_FRAGMENT).commit();
        }
    }

}
