/*
 * Checks fingerprint log-in under Robolectric: a shadowed fingerprint manager and a secure
 * keyguard stand in for the device, and the rule's bank stands in for the server. The first part
 * of each test is the same. LoginTest's helpers launch the app as a returning customer, type the
 * PIN, and hand the log-in screen's result to the dashboard. The dashboard's question about
 * fingerprint log-in is then answered yes, which opens the settings. The reader must be set up
 * before that log-in, and a later authenticationSucceeds call stands in for a finger on the
 * reader.
 */
package dk.daldelia.android.login.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static dk.daldelia.android.investment.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.login.settings.SettingsFingerprintFragment;
import dk.daldelia.android.login.R;
import dk.daldelia.android.model.login.LoginMethod;
import dk.daldelia.mobilebank.AppStartTest;
import dk.daldelia.mobilebank.settings.SettingsActivity;

/** Fingerprint log-in: turned on when the dashboard asks after a PIN log-in, then used at the next start. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest {

    /**
     * The tests read the customer's biometric keys through server.getBank().
     */
    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Ending the process clears the logged-in state and other process state, so the next test
        // starts fresh.
        AppStartTest.endProcess();
    }

    /** The device: a fingerprint reader with an enrolled finger, behind a secure lock screen. */
    private static ShadowFingerprintManager reader() {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        // The fingerprint service is the application's, so the same shadow is configured here and
        // later fed authenticationSucceeds.
        final ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        reader.setIsHardwareDetected(true);
        // One enrolled finger, a secure keyguard and the USE_FINGERPRINT permission are all set
        // up, so the app finds the device ready for fingerprint use.
        reader.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return reader;
    }

    /** A PIN log-in, and yes when the dashboard asks to turn on fingerprint log-in: the dashboard. */
    private static Activity yesToFingerprintAfterAPinLogIn() throws Exception {
        final List<Activity> screens = LoginTest.returningCustomer("10000001");
        // In the launched list the dashboard is at index 1 and the log-in screen is last, so the
        // dashboard is the screen that opened the log-in screen.
        final Activity dashboard = screens.get(1);
        LoginTest.type(screens.get(screens.size() - 1).findViewById(R.id.numericKeyboard), "1234");
        // The dashboard gets the log-in screen's result here; without it the dashboard would never
        // reach its fingerprint question.
        LoginTest.finished(screens.get(screens.size() - 1), dashboard);
        // Idling the main looper runs the dashboard's work after the result, which shows the
        // question dialog that the next line takes.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dashboard;
    }

    @Test
    public void turnedOnAfterAPinLogInTheFingerprintLogsInAtTheNextStart() throws Exception {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        final ShadowFingerprintManager reader = reader();
        final Activity dashboard = yesToFingerprintAfterAPinLogIn();

        // Saying yes opens the settings, where the fingerprint set-up waits for a finger.
        assertTrue(LoginTest.next(dashboard) instanceof SettingsActivity);
        // The finger succeeds, and the test then waits on the keystore manager until it reports
        // fingerprint log-in on.
        reader.authenticationSucceeds();
        await(FingerprintKeystoreManager::isFingerprintEnabled);
        // The bank must now hold at least one biometric key for the customer, because turning the
        // feature on registers one there.
        assertFalse(server.getBank().customers.get("10000001").biometricKeys.isEmpty());

        // Only the keystore and the preferences outlive the restart, so the log-in after it has to
        // come from them.
        AppStartTest.restartProcess();
        AppStartTest.launch(LoginActivity.class);
        reader.authenticationSucceeds();
        // Both must hold: a logged-in app, and a log-in made with the biometric method rather than
        // the PIN.
        await(() -> MobilebankApplication.isLoggedIn() && app.getCurrentLoginMethod() == LoginMethod.BIOMETRIC);
    }

    @Test
    public void fingerprintScreenTurnedWithThePhoneClosesWithBackToTheSettings() throws Exception {
        reader();
        final Activity dashboard = yesToFingerprintAfterAPinLogIn();
        // The settings are built from the intent the dashboard started, with an ActivityController
        // so the screen can be recreated.
        final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                LoginTest.nextIntent(dashboard)).setup();
        // Recreating the activity plays out the screen being turned while the fingerprint fragment
        // is showing.
        settings.recreate();

        // A full back key press, down then up, is sent to the recreated activity.
        settings.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // Back must only close the fingerprint part: the settings activity itself keeps running.
        assertFalse(settings.get().isFinishing());
        assertFalse(settings.get().getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof SettingsFingerprintFragment));
        // The settings' own page is showing again once its Language entry can be seen.
        assertTrue(await(settings.get(), "Language").contains("Language"));
    }
}
