/*
 * Checks how AbstractService.restApiPostJson reports the bank's error answers as
 * RestApiErrorException. A request the bank rejects yields a message of field text and no error
 * code, while a secured call made without a session yields ErrorCode.UNAUTHORIZED. It runs under
 * Robolectric with CoreTestApplication in place of the app's own application.
 */
package dk.daldelia.android.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.CoreTestApplication;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.AgreementEntityKey;
import dk.daldelia.android.login.login.model.LogonPinParameters;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.task.ErrorCode;

/** AbstractService's mapping of the bank's error answers to the app's exceptions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class AbstractServiceTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @Test
    public void badRequestCarriesTheFieldMessages() throws Exception {
        // Logs on first, so that the failure below comes from the agreement key and not from a
        // missing log-in.
        AbstractService.restApiPostJson("logon/logonpin", 3, new LogonPinParameters("10000001", "1234"),
                UserAndAgreement[].class, false);
        final AgreementEntityKey key = new AgreementEntityKey();
        key.setKey("A2001");
        try {
            AbstractService.restApiPostJson("logon/selectagreement", 3, key, AgreementConfiguration.class, false);
            fail("another customer's agreement was selected");
        } catch (RestApiErrorException e) {
            assertEquals("You have no such agreement\n", e.getMessage());
            // A rejected request carries no ErrorCode, so the code stays null.
            assertNull(e.getErrorCode());
        }
    }

    @Test
    public void securedCallWithoutLogInIsUnauthorized() throws Exception {
        // Drops any session first, so the call below goes out as if the user had never logged in.
        AbstractService.invalidateSessionHandler();
        try {
            AbstractService.restApiPostJson("logon/fetchAgreements", 1, null, UserAndAgreement[].class, false);
            fail("a secured call went through without a log-in");
        } catch (RestApiErrorException e) {
            assertEquals(ErrorCode.UNAUTHORIZED, e.getErrorCode());
            // The message is passed as the assertion's text, so a failure shows what the bank
            // answered.
            assertTrue(e.getMessage(), e.getMessage().contains("not logged in"));
        }
    }
}
