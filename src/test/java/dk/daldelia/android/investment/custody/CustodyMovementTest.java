/*
 * Drives the custody screens end to end under Robolectric against the bank server rule. Each test
 * logs in first, opens "Frit depot" from the custody overview or the dashboard's investment tab,
 * then starts its movements screen from the menu. Screens.await waits for the given texts and
 * returns the texts found, which the asserts then inspect. The tear-down closes the screens and
 * ends the process after each test, so the next test logs in again from the start.
 */
package dk.daldelia.android.investment.custody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.investment.trade.SecurityTradeTest;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** A custody's movements menu lists (on a tall screen) its open order and its trades; tapping a trade shows its details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class CustodyMovementTest {

    /**
     * One bank server per test; the second test also passes its bank to the signing step.
     */
    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    @Test
    public void listsTheOpenOrderAndTheTradesAndShowsATrade() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity overview = Screens.open(CustodyOverviewActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        Screens.await(overview, "Frit depot");
        final Activity custody = Screens.click(overview, "Frit depot");
        Screens.await(custody, "Novo Nordisk B");
        // clickMenuItem returns true only if the item was found and handled. The shadow records
        // the intent for the movements screen but does not start it, so the next line opens it.
        assertTrue(shadowOf(custody).clickMenuItem(R.id.custody_menu_movements));

        final Activity movements = Screens.open(shadowOf(custody).getNextStartedActivity());
        assertEquals(CustodyMovementActivity.class, movements.getClass());
        // Waits until all three names are shown at once: the open order and the trades.
        final List<String> texts = Screens.await(movements, "A.P. Møller - Mærsk B", "Novo Nordisk B", "Carlsberg B");
        assertTrue(texts.contains("A.P. Møller - Mærsk B"));
        assertTrue(texts.contains("Carlsberg B"));

        // The name is shown both in the movement list and on the custody, so the class check
        // confirms that a trade's details opened.
        final Activity details = Screens.click(movements, "Novo Nordisk B");
        assertEquals(CustodyMovementDetailsActivity.class, details.getClass());
        // The details screen must show the security's ISIN as well as its name.
        final List<String> detail = Screens.await(details, "DK0062498333");
        assertTrue(detail.contains("Novo Nordisk B"));
        assertTrue(detail.contains("DK0062498333"));
    }

    @Test
    public void loadMoreAfterAPullShowsTheNextPage() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity dashboard = Screens.open(DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false));
        Screens.await(dashboard, "Investment");
        Screens.click(dashboard, "Investment");
        Screens.await(dashboard, "Frit depot");
        final Activity custody = Screens.click(dashboard, "Frit depot");
        Screens.await(custody, "Novo Nordisk B");
        // A sixth trade, so the history has a second page of five.
        final Activity trade = SecurityTradeTest.buyScreen(custody, "Vestas", "Vestas Wind Systems", "DK0061539921");
        Screens.await(trade, "Vestas Wind Systems", "Frit depot", "108.50 DKK");
        ((EditText) trade.findViewById(R.id.quantity)).setText("12");
        Screens.placeAndSign(trade, server.getBank());

        assertTrue(shadowOf(custody).clickMenuItem(R.id.custody_menu_movements));
        final Activity movements = Screens.open(shadowOf(custody).getNextStartedActivity());
        // The first page and "Load more" must both be shown before the pull.
        Screens.await(movements, "Vestas Wind Systems", "1,5% Nykredit 2053", "Load more");
        final SwipeRefreshLayout swipe = movements.findViewById(R.id.investement_swipe_to_refesh);
        // SwipeRefreshLayout keeps its listener in the private field mListener. It is read by
        // reflection and called directly, which runs the refresh as a pull would, without a touch
        // gesture.
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // After the refresh the first page and its "Load more" must be back, or the next click
        // would fail.
        Screens.await(movements, "Vestas Wind Systems", "1,5% Nykredit 2053", "Load more");
        Screens.click(movements, "Load more");
        // "Sparinvest Globale Aktier" is asserted only after "Load more", so the sixth trade must
        // have pushed it onto the second page.
        assertTrue(Screens.await(movements, "Sparinvest Globale Aktier").contains("Sparinvest Globale Aktier"));
    }
}
