/*
 * Hosts the PIN change fragment and closes with RESULT_OK once the fragment reports the PIN
 * changed. A non-empty old password from the launch intent is passed to the fragment; otherwise
 * the fragment starts without one. The fragment is added once under a tag, so recreation does not
 * add it a second time.
 */
package dk.daldelia.android.login.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.login.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class ChangePinActivity extends AbstractSignActivity implements ChangePinFragment.Callback {

    private static final String TAG_FRAGMENT = ChangePinActivity.class.getName() + ".changePinFragment";
    private static final String DATA_OLD_PASSWORD = ChangePinActivity.class.getName() + ".changePinFragment";

    /**
     * Passing null or an empty string yields the fragment variant without an old password.
     */
    public static Intent getLaucherIntent(Context context, String oldPassword) {
        Intent intent = new Intent(context, ChangePinActivity.class);

        intent.putExtra(DATA_OLD_PASSWORD, oldPassword);

        return intent;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.login_changePin_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.login_changePin_title);

        // After recreation the fragment already exists, so the old password is read only on a
        // fresh start.
        if (getFragment() == null) {
            String oldPassword = getIntent().getStringExtra(DATA_OLD_PASSWORD);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            ChangePinFragment fragment = TextUtils.isEmpty(oldPassword) ? ChangePinFragment.newInstance() : ChangePinFragment.newInstance(oldPassword);

            trans.add(getMainContentFrameResourceId(), fragment, TAG_FRAGMENT);

            trans.commit();
        }
    }

    @Override
    protected boolean showActionbarUp() {
        return false;
    }

    private ChangePinFragment getFragment() {
        return (ChangePinFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest extras; the fragment
        // already added is not rebuilt.
        setIntent(intent);
    }

    @Override
    public void onPinChanged() {
        // The caller gets RESULT_OK with an empty intent; leaving any other way gives the default
        // RESULT_CANCELED.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
