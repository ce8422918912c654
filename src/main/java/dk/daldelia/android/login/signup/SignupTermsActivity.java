/*
 * Shows the signup terms for one agreement and reports whether the user accepted them. A caller
 * builds the launch intent with an agreement number. On first creation the activity passes that
 * number to a TermsFragment it adds under a fixed tag. When the fragment reports acceptance
 * through its callback, the activity returns RESULT_OK to the caller and closes.
 */
package dk.daldelia.android.login.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.login.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Activity that holds the signup terms
 *
 */
public class SignupTermsActivity extends AbstractTaskActivity implements TermsFragment.Callback {

    private static final String EXTRA_AGREEMENT_NO = SignupTermsActivity.class.getName()
            + ".DATA_AGREEMENT_NO";

    private static final String TAG_TERMS_FRAGMENT = SignupTermsActivity.class.getName()
            + ".TAG_TERMS_FRAGMENT";

    public static Intent getLauncherIntent(Context ctx, String agreementNo) {
        Intent intent = new Intent(ctx, SignupTermsActivity.class);
        intent.putExtra(EXTRA_AGREEMENT_NO, agreementNo);
        return intent;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfig) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // Assumes the intent came from getLauncherIntent; a missing agreement number reaches
            // the fragment as null, and the fragment then throws.
            TermsFragment f = TermsFragment.newInstance(getIntent().getExtras().getString(
                    EXTRA_AGREEMENT_NO));
            fm.beginTransaction().add(getMainContentFrameResourceId(), f, TAG_TERMS_FRAGMENT)
                    .commit();
        }
    }

    @Override
    public void termsAccepted() {
        // The result intent carries no data, so the caller learns of acceptance only from
        // RESULT_OK.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected int getTitleId() {
        // Sets the subtitle as a side effect while handing the title resource to the base class.
        getSupportActionBar().setSubtitle(R.string.signup_acceptterms_title);
        return R.string.signup_title;
    }
}
