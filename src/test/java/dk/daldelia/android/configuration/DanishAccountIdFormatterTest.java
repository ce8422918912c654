/*
 * Checks one shared formatter, which keeps no state between calls, against fixed ids: the display
 * form, the API form and validity.
 */
package dk.daldelia.android.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.daldelia.android.CoreTestApplication;

/** Danish account ids: 4-digit reg. no. plus 10-digit account no., or "reg.account" in the API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class DanishAccountIdFormatterTest {

    private final DanishAccountIdFormatter formatter = new DanishAccountIdFormatter();

    @Test
    public void formatsPlainAndApiIdsAlike() {
        assertEquals("1234 0000000567", formatter.formatAccount("12340000000567"));
        assertEquals("1234 0000000567", formatter.formatAccount("1234.567"));
        // Short parts are left-padded with zeros: reg. no. "12" becomes "0012" and account no.
        // "567" becomes "0000000567", so the display form is the same as for the full 14-digit id.
        assertEquals("0012 0000000567", formatter.formatAccount("12.567"));
        assertEquals("1234.567", formatter.formatAccountIdForApi("12340000000567"));
        // A reg. no. with no account part gives an empty API id.
        assertEquals("", formatter.formatAccountIdForApi("1234"));
    }

    @Test
    public void formatsAnAlreadyFormattedIdAlike() {
        // The space in an already formatted id is accepted and the same display form comes back.
        assertEquals("1234 0000000567", formatter.formatAccount("1234 0000000567"));
    }

    @Test
    public void validIdsNeedARegNoAndANonZeroAccountNo() {
        assertTrue(formatter.isValid("12340000000567"));
        // A reg. no. whose account no. is all zeros is invalid.
        assertFalse(formatter.isValid("12340000000000"));
        assertFalse(formatter.isValid(""));
    }
}
