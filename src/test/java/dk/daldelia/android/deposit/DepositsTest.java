/*
 * Walks the deposits flow in Robolectric. After logging in, it builds DepositsActivity from its
 * launcher intent, taps a deposit to reach its holdings, then taps a holding to reach its details,
 * checking the texts each screen shows. The helpers from AccountMovementTest do the waiting, the
 * tapping and the following to the next started activity, and every awaited list is checked again
 * with containsAll.
 */
package dk.daldelia.android.deposit;

import static dk.daldelia.android.accounttransaction.AccountMovementTest.awaitTexts;
import static dk.daldelia.android.accounttransaction.AccountMovementTest.next;
import static dk.daldelia.android.accounttransaction.AccountMovementTest.tapRow;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The deposits list, the holdings of a deposit valued by the bank, and the details of a holding. */
@RunWith(RobolectricTestRunner.class)
public class DepositsTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after each test, whether it passed or failed.
        AppStartTest.endProcess();
    }

    @Test
    public void depositOpensItsHoldingsAndAHoldingItsDetails() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final DepositsActivity deposits = Robolectric.buildActivity(DepositsActivity.class,
                DepositsActivity.Companion.getLauncherIntent(MobilebankApplication.getMobilbankApplication())).setup().get();
        awaitTexts(deposits, "Frie midler", "4711-0012345678", "Ratepension");
        tapRow(deposits, "Frie midler");
        final Activity holdings = next(deposits);
        // Only the holding names are awaited, yet the deposit's name must also be among the
        // returned texts.
        List<String> texts = awaitTexts(holdings, "Novo Nordisk B", "Danske Invest Globale Aktier");
        assertTrue(texts.containsAll(Arrays.asList("Frie midler", "Novo Nordisk B", "Danske Invest Globale Aktier")));
        tapRow(holdings, "Novo Nordisk B");
        texts = awaitTexts(next(holdings), "Novo Nordisk B", "DK0062498333", "20");
        // The value is the price times the count awaited above: 725.40 × 20 = 14,508.00 DKK.
        assertTrue(texts.containsAll(Arrays.asList("DK0062498333", "725.40", "14,508.00 DKK")));
    }
}
