/*
 * Logs in through the app's service classes directly, with no screens, under CoreTestApplication
 * and against the bank replacement from the rule. One test stores the agreements from a right PIN,
 * checks the session counts as logged in, then fetches the agreement's configuration and the
 * agreement list again. Another sends a wrong PIN three times and checks that the error turns from
 * refused to locked, and that the lock then refuses the right PIN too. A third shows that a server
 * demand for a new PIN surfaces as a RestApiException carrying the code CHANGE_PIN.
 */
package dk.daldelia.android.login.login.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.CoreTestApplication;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.RestApiErrorException;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.task.ErrorCode;

/** Log-in through the app's own LoginService, UserService and SessionHandler against the bank replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class LoginServiceTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @Test
    public void rightPinLogsInAndSelectsAnAgreement() throws Exception {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        final UserAndAgreement[] agreements = LoginService.login("10000001", "1234");
        assertEquals(1, agreements.length);
        // The logged-in check below is made only after the agreements are handed to the
        // application.
        app.setAgreements(agreements);
        assertTrue(MobilebankApplication.isLoggedIn());

        // The configuration is looked up by the entity key of the single returned agreement.
        final AgreementConfiguration configuration = UserService.getAgreement(agreements[0].getEntityKey());
        assertTrue(configuration != null);
        assertEquals(1, LoginService.fetchAgreements().length);
    }

    @Test
    public void wrongPinIsRefusedAndLocksAfterThreeTries() throws Exception {
        for (int i = 0; i < 3; i++) {
            try {
                LoginService.login("10000001", "9999");
                // fail throws an AssertionError, which the catch of RestApiErrorException below
                // does not take, so a successful log-in ends the test.
                fail("a wrong PIN logged in");
            } catch (RestApiErrorException e) {
                // Traced: i = 0 and i = 1 expect UNAUTHORIZED with "wrong" in the message, and i =
                // 2, the third try, expects FORBIDDEN with "locked".
                assertEquals(i < 2 ? ErrorCode.UNAUTHORIZED : ErrorCode.FORBIDDEN, e.getErrorCode());
                assertTrue(e.getMessage().contains(i < 2 ? "wrong" : "locked"));
            }
        }
        // The lock is kept by the bank for this customer, so even the right PIN is now refused.
        try {
            LoginService.login("10000001", "1234");
            fail("a locked PIN logged in");
        } catch (RestApiErrorException e) {
            assertEquals(ErrorCode.FORBIDDEN, e.getErrorCode());
            assertTrue(e.getMessage().contains("locked"));
        }
    }

    @Test
    public void serverAskingForANewPinIsAnActionCode() throws Exception {
        try {
            // This customer and PIN are expected to make the server answer with CHANGE_PIN instead
            // of the agreements.
            LoginService.login("10000003", "1111");
            fail("the server's CHANGE_PIN question was not raised");
        } catch (RestApiException e) {
            assertEquals("CHANGE_PIN", e.getApiException());
        }
    }
}
