/*
 * Checks two parts of application state on the CoreTestApplication instance: isLoggedIn follows
 * whether agreements are set or cleared by logout, and setPreferredAgreement writes or removes the
 * agreement entity key in preferences.
 */
package dk.daldelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.daldelia.android.login.login.model.UserAndAgreement;

/** The session's log-in state and the remembered agreement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class MobilebankApplicationTest {

    @Test
    public void agreementsLogInAndLogoutLogsOut() {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        // Logs out first so the opening assertion holds whatever state the application started in.
        app.logout();
        assertFalse(MobilebankApplication.isLoggedIn());
        // A single blank UserAndAgreement is enough to count as logged in.
        app.setAgreements(new UserAndAgreement[]{new UserAndAgreement()});
        assertTrue(MobilebankApplication.isLoggedIn());
        app.logout();
        assertFalse(MobilebankApplication.isLoggedIn());
    }

    @Test
    public void preferredAgreementKeyIsStoredAndForgotten() {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        app.setPreferredAgreement(new UserAndAgreement(), "A1001");
        assertEquals("A1001", PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.agreementEntityKey, null));
        // A null agreement and key remove the stored value, so the lookup falls back to its null
        // default.
        app.setPreferredAgreement(null, null);
        assertNull(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.agreementEntityKey, null));
    }
}
