/*
 * Shows the terms fragment in its own layout and turns its outcome into an activity result.
 * Acceptance reported by the fragment gives RESULT_OK. A decline, the back button or the toolbar's
 * close icon gives RESULT_CANCELED. In each case the activity then finishes, so the starting
 * activity receives the result.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.R;

/***************************************************************************************************
 * CreateEfakturaSETermsActivity
 *==================================================================================================
 * Activity that displays CreateEfakturaSETermsFragment
 *
 */
public class CreateEfakturaSETermsActivity extends AbstractSignActivity implements CreateEfakturaSETermsFragment.Callback {

    /**
     * Used in onCreate to find a fragment restored after recreation instead of adding another.
     */
    private static final String TAG_FRAGMENT = CreateEfakturaSETermsActivity.class.getName() + "_TAG_TERMSACTIVITY";

    /**
     * Gets the launcher intent that can be used to launch this activity.
     *
     * @param context the context
     *
     * @return the launcher intent
     */
    public static Intent getLauncherIntent(final Context context) {
        return new Intent(context, CreateEfakturaSETermsActivity.class);
    }

    @Override
    protected int getTitleId() {
        return R.string.payment_agreements_efakturaSE_create_title;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar comes from the layout returned by getMainLayoutResourceId, which must
        // contain R.id.toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getTitleId());

        // showActionbarUp returns true here, so the close icon is always set. Tapping it declines
        // the terms instead of navigating up.
        if (showActionbarUp()) {
            toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    termsDeclined();
                }
            });
        }
        Fragment termsFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        // A new fragment is created only when none was restored, and it is placed in the terms
        // content frame.
        if (termsFragment == null) {
            termsFragment = CreateEfakturaSETermsFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(getContentFrameResourceId(), termsFragment, TAG_FRAGMENT).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is treated as a decline, so the caller gets RESULT_CANCELED and finishes too.
        termsDeclined();
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.create_efaktura_se_terms_activity;
    }

    protected int getContentFrameResourceId() {
        return R.id.termsContentFrame;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    public void termsAccepted() {
        // setResult comes before finish so that the result reaches the activity that started this
        // one.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void termsDeclined() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
