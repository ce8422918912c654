/*
 * Acts as the entry screen: it records or clears a pending deep link in preferences and then
 * starts the next screen. prepareDeepLink runs first, so the deep link preference is settled
 * before any later screen starts. prepareActivity asks the state machine whether the current state
 * uses the default intent. If it does, the configured default intent starts; otherwise the splash
 * screen starts. The launcher always finishes itself afterward.
 */
package dk.daldelia.android.login.launch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.pushmessage.model.DeepLink;

/**
 * Entry activity that stores any incoming deeplink and starts the next screen
 */
public class LauncherActivity extends Activity {

    public final static String TAG = LauncherActivity.class.getSimpleName() + ".TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareDeepLink();
        prepareActivity();
    }

    /**
     * Extract deeplink
     */
    private void prepareDeepLink() {
        Log.d(TAG, "prepareDeepLink ");
        // Both the intent and its deep link extra are checked, and either one missing clears any
        // deep link stored earlier.
        if (getIntent() != null && getIntent().getSerializableExtra(DeepLink.getTag()) != null) {
            Log.d(TAG, "prepareDeepLink - deeplink available");
            final DeepLink deepLink = (DeepLink) getIntent().getSerializableExtra(DeepLink.getTag());

            // If the deep link refers to the payment recorded as last completed, it is not stored
            // again and any stored link is removed.
            if (PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.lastPsd2PaymentIdCompleted, "").equals(deepLink.getPaymentId())) {
                Log.d(TAG, "prepareDeepLink - PaymentId already completed");
                // Remove what ever is in pref
                removeDeeplinkPref();
            } else {
                // Store in pref
                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                    @Override
                    public void edit(SharedPreferences.Editor editor) {
                        // The link is stored in its toString form under the deepLink key for later
                        // screens to read.
                        editor.putString(PreferenceUtils.PreferenceKeys.deepLink.name(), deepLink.toString());
                    }
                });
            }

        } else {
            removeDeeplinkPref();
        }
    }

    private void removeDeeplinkPref() {
        Log.d(TAG, "prepareDeepLink - Remove");

        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.remove(PreferenceUtils.PreferenceKeys.deepLink.name());
            }
        });
    }

    private void prepareActivity() {

        // The choice depends on the state machine's current state when the launcher is created.
        if (StateMachine.getInstance().getCurrentState().useDefaultIntent()) {
            startActivity(MobilebankConfiguration.getInstance().getDefaultIntent(this));
        } else {
            startActivity(SplashScreenActivity.getLauncherIntent(this));
        }

        // Finishing removes the launcher, so pressing back from the next screen does not return to
        // it.
        finish();
    }
}
