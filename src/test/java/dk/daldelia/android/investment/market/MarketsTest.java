/*
 * Runs the markets screens under Robolectric against a bank test server held by a JUnit rule,
 * after logging a customer in. One test reads the index list, then opens an index and reads its
 * securities and quotes. The other keeps the index screen on top, stops the bank and expects the
 * failed refresh to show as a dialog owned by that index screen. After each test every screen is
 * closed and the app process ended, so the next test starts from nothing.
 */
package dk.daldelia.android.investment.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The markets screen lists the indexes; tapping one lists its securities with their quotes. */
@RunWith(RobolectricTestRunner.class)
public class MarketsTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own rule
     * object.
     */
    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    @Test
    public void showsTheIndexesAndTheSecuritiesOfOne() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity markets = Screens.open(MarketsActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        // await is given only the two index names; the quote is then looked for in the list it
        // returns as well.
        assertTrue(Screens.await(markets, "OMX Copenhagen 25", "S&P 500").containsAll(Arrays.asList("OMX Copenhagen 25", "S&P 500", "6,060.72 USD")));

        final Activity index = Screens.click(markets, "OMX Copenhagen 25");
        assertEquals(MarketOverviewActivity.class, index.getClass());
        assertTrue(Screens.await(index, "Novo Nordisk B", "A.P. Møller - Mærsk B").containsAll(Arrays.asList("Novo Nordisk B",
                "724.50 DKK", "A.P. Møller - Mærsk B", "Carlsberg B")));
    }

    @Test
    public void theIndexAsksTheBankAgainAfterFifteenSeconds() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final ActivityController<MarketsActivity> markets = Robolectric.buildActivity(MarketsActivity.class,
                MarketsActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication())).setup();
        Screens.await(markets.get(), "OMX Copenhagen 25");
        final Activity index = Screens.click(markets.get(), "OMX Copenhagen 25");
        // Pausing and stopping the markets screen matches what happens to it once the index screen
        // covers it.
        markets.pause().stop(); // covered by the index's screen
        Screens.await(index, "Novo Nordisk B");

        // With the bank gone, the next refresh can't reach it and the screen says so.
        server.stopBank();
        Screens.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog must belong to the index screen; one owned by the stopped markets screen
        // fails here.
        assertEquals(index, ShadowDialog.getLatestDialog().getOwnerActivity());
        // The controller built this screen by hand, so the test ends it itself.
        markets.destroy();
    }
}
