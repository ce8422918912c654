/*
 * Checks the Danish currency formatters: a dot groups thousands, a comma comes before two
 * decimals, negatives keep a leading minus, and the formatter without decimals rounds 1234.75 up
 * to 1.235.
 */
package dk.daldelia.android.configuration;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.daldelia.android.CoreTestApplication;

/** Amounts in Danish: dot between thousands, comma before the øre. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class LanguageTest {

    @Test
    public void danishAmountsAreFormattedDanishStyle() {
        assertEquals("1.234,50", Language.DA_DK.getCurrencyFormatter().format(1234.5));
        assertEquals("-1.234.567,00", Language.DA_DK.getCurrencyFormatter().format(-1234567));
        assertEquals("1.235", Language.DA_DK.getCurrencyWithoutDecimalsFormatter().format(1234.75));
    }
}
