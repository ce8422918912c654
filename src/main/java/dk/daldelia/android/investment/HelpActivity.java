/*
 * Shows a caller-supplied HTML help text in a HelpFragment inside a popup layout, under a title
 * the caller chooses. getLauncherIntent packs the HTML and a string resource id for the title into
 * the intent. onCreate reads both, adds the fragment once and sets the toolbar title through
 * getTitleId, which returns the stored id. The toolbar's close icon just finishes the activity.
 */
package dk.daldelia.android.investment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class HelpActivity extends AbstractTaskActivity {
    private static final String TAG_HELP_FRAGMENT = HelpActivity.class.getName() + "TAG_HELP_FRAGMENT";
    private static final String TAG_HELP_TEXT_HTML = HelpActivity.class.getName() + "TAG_HELP_TEXT_HTML";
    private static final String TAG_HELP_TEXT_TITLE_ID = HelpActivity.class.getName() + "TAG_HELP_TEXT_TITLE_ID";
    private static final String TAG = HelpActivity.class.getSimpleName();

    private String mHelpTextHtml;
    /**
     * A string resource id for the title. Bundle.getInt gives 0 when the extra is absent.
     */
    private int mHelpTitle;
    private Toolbar mToolbar;

    public static Intent getLauncherIntent(final Context context, final String helpTextHtml, final int titleId) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra(TAG_HELP_TEXT_HTML, helpTextHtml);
        intent.putExtra(TAG_HELP_TEXT_TITLE_ID, titleId);
        return intent;
    }

    @Override
    protected int getTitleId() {
        // Returns the id read in onCreate, and 0 before onCreate has read it.
        return mHelpTitle;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean showActionbarUp() { return true; }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration config) { return true; }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        mHelpTextHtml = bundle.getString(TAG_HELP_TEXT_HTML);
        mHelpTitle = bundle.getInt(TAG_HELP_TEXT_TITLE_ID);

        final FragmentManager fm = getSupportFragmentManager();
        // The tag lookup reuses a fragment restored after recreation instead of adding a
        // duplicate.
        HelpFragment frag = (HelpFragment) fm.findFragmentByTag(TAG_HELP_FRAGMENT);
        if (frag == null) {
            // Only the HTML goes to the fragment. The title stays with the activity's toolbar.
            frag = HelpFragment.newInstance(mHelpTextHtml);
            fm.beginTransaction().add(getContentFrame(), frag, TAG_HELP_FRAGMENT).commit();
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Passes the resource id from the launch intent to the toolbar title.
        mToolbar.setTitle(getTitleId());
        if (showActionbarUp()) {
            mToolbar.setNavigationIcon(R.drawable.icon_close);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.popup_activity;
    }

    protected int getContentFrame() {
        return R.id.contentFrame;
    }
}
