/*
 * Logs in, opens the custody overview through Screens and waits until both custodies are listed,
 * then checks their names and account numbers. Tapping the first custody must open
 * CustodyActivity, whose holdings show the custody, its value in DKK, the type heading and a
 * holding with its count.
 */
package dk.daldelia.android.investment.custody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The custody overview lists the customer's custodies; tapping one shows its holdings grouped by type. */
@RunWith(RobolectricTestRunner.class)
public class CustodyOverviewTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Screens opened through Screens.open are paused, stopped and destroyed before the process
        // ends, so none of them runs on into the next test.
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    @Test
    public void showsTheCustodiesAndTheHoldingsOfOne() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity overview = Screens.open(CustodyOverviewActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        final List<String> texts = Screens.await(overview, "Frit depot", "Aktiesparekonto");
        assertTrue(texts.containsAll(Arrays.asList("Frit depot", "4711-0000501001", "Aktiesparekonto", "4711-0000501002")));

        final Activity custody = Screens.click(overview, "Frit depot");
        // Screens.click returns null when the tap starts nothing, and the getClass call then fails
        // the test.
        assertEquals(CustodyActivity.class, custody.getClass());
        final List<String> holdings = Screens.await(custody, "Novo Nordisk B");
        assertTrue(holdings.containsAll(Arrays.asList("Frit depot", "179,019.33 DKK", "Aktier", "Novo Nordisk B", "Number: 40")));
    }
}
