/*
 * Drives the investment trade flows under Robolectric on a tall screen, against a bank test
 * server. The tests buy at the instant price and at a limit, sell part of a holding, keep the
 * custody when the details screen is recreated, check bond quantity input, and expect a buy larger
 * than the account's money to be refused. Each screen is opened from the intent the previous one
 * started, read through Screens.await and driven by clicks on views found by id. buyScreen and
 * fritDepot bundle the custody-to-trade path the later tests share, while the first tests walk it
 * step by step. Orders go through Screens.placeAndSign with the server's bank.
 */
package dk.daldelia.android.investment.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Editable;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.investment.custody.CustodyOverviewActivity;
import dk.daldelia.android.investment.security.SecurityDetailsActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** From a custody on the dashboard (on a tall screen that shows all its holdings) the user finds a share, orders it at the instant price, confirms, signs with PIN and SMS code, and then holds it there, the trade under the orders' "Completed today"; a limit order waits at its limit; selling part of a holding leaves the rest; a buy the account cannot pay is refused before signing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SecurityTradeTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Closing all screens and ending the process after each test keeps one test's log-in and
        // open screens out of the next.
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    /** From a custody, taps Buy, searches, opens the security from the results and taps its Buy; the trade screen. */
    public static Activity buyScreen(final Activity custody, final String query, final String name, final String isin)
            throws Exception {
        // Robolectric records a started activity instead of launching it, so the search screen is
        // opened from the recorded intent.
        custody.findViewById(R.id.investment_custodies_buy).performClick();
        final Activity search = Screens.open(shadowOf(custody).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.investment_search_query)).setText(query);
        Screens.await(search, name);
        final Activity details = Screens.click(search, name);
        Screens.await(details, isin);
        details.findViewById(R.id.investment_security_details_buy).performClick();
        // Returns the trade screen that the details screen's Buy started; callers await its
        // contents before typing into it.
        return Screens.open(shadowOf(details).getNextStartedActivity());
    }

    /** Logs in and opens the custody "Frit depot" from the custody overview, with its holdings shown. */
    private static Activity fritDepot() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity overview = Screens.open(CustodyOverviewActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        Screens.await(overview, "Frit depot");
        final Activity custody = Screens.click(overview, "Frit depot");
        // Awaiting a holding's name before returning hands callers a custody whose holdings have
        // already been read.
        Screens.await(custody, "Novo Nordisk B");
        return custody;
    }

    @Test
    public void buysAShareIntoTheCustody() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        // Clicking "Investment" on the dashboard brings up the custody name, which is then awaited
        // and clicked.
        final Activity dashboard = Screens.open(DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false));
        Screens.await(dashboard, "Investment");
        Screens.click(dashboard, "Investment");
        Screens.await(dashboard, "Frit depot");
        final Activity custody = Screens.click(dashboard, "Frit depot");
        Screens.await(custody, "Novo Nordisk B");
        custody.findViewById(R.id.investment_custodies_buy).performClick();

        final Activity search = Screens.open(shadowOf(custody).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.investment_search_query)).setText("Vestas");
        Screens.await(search, "Vestas Wind Systems");
        final Activity details = Screens.click(search, "Vestas Wind Systems");
        Screens.await(details, "DK0061539921");
        details.findViewById(R.id.investment_security_details_buy).performClick();

        // At the instant price, up to the bank's maximum of 10,000.
        final Activity trade = Screens.open(shadowOf(details).getNextStartedActivity());
        assertEquals(SecurityTradeActivity.class, trade.getClass());
        Screens.await(trade, "Vestas Wind Systems", "Frit depot", "108.50 DKK", "10,000");
        ((EditText) trade.findViewById(R.id.quantity)).setText("12");
        // 12 at 108.50 DKK is 1,302.00 DKK, the amount the orders list is later expected to show
        // for today's trade.
        Screens.placeAndSign(trade, server.getBank());
        // Only the class of the screen started after signing is checked; that screen is not
        // opened.
        assertEquals(OrderDetailsActivity.class.getName(), shadowOf(trade).getNextStartedActivity().getComponent().getClassName());

        // With a limit below the market, the order waits at that limit.
        details.findViewById(R.id.investment_security_details_buy).performClick();
        // A second order from the same details screen, which is still open behind the first trade.
        final Activity limitTrade = Screens.open(shadowOf(details).getNextStartedActivity());
        Screens.await(limitTrade, "Vestas Wind Systems", "Frit depot", "108.50 DKK");
        // Tab index 3 is expected to be the limit order type; if the tab order changes, the label
        // check fails first.
        final TabLayout.Tab limit = ((TabLayout) limitTrade.findViewById(R.id.orderTypeTabLayout)).getTabAt(3);
        assertEquals("Limit", limit.getText());
        // The click goes to the tab's own view, so the screen handles it as it would a user's tap.
        limit.view.performClick();
        ((EditText) limitTrade.findViewById(R.id.quantity)).setText("5");
        ((EditText) limitTrade.findViewById(R.id.limitPrice)).setText("100.50");
        Screens.placeAndSign(limitTrade, server.getBank());
        // The screen started after signing must show the waiting order as a limit order at 100.50
        // DKK and as active.
        final List<String> waiting = Screens.await(Screens.open(shadowOf(limitTrade).getNextStartedActivity()), "Limitordre", "100.50 DKK");
        assertTrue(waiting.containsAll(Arrays.asList("Limitordre", "100.50 DKK", "Aktiv")));

        // The dashboard is still open, so the custody is reached from it again; "Number: 12" is
        // the quantity just bought.
        final Activity custodyNow = Screens.click(dashboard, "Frit depot");
        assertTrue(Screens.await(custodyNow, "Vestas Wind Systems").containsAll(Arrays.asList("Vestas Wind Systems", "Number: 12")));
        // The orders list: the waiting order among the active ones, today's trade alone under "Completed today".
        dashboard.findViewById(R.id.buttonOrders).performClick();
        final List<String> orders = Screens.await(Screens.open(shadowOf(dashboard).getNextStartedActivity()), "Completed today", "Amount: 1,302.00 DKK");
        // The "Completed today" heading splits the list: entries before it are the active orders,
        // entries after it are today's trades.
        final int today = orders.indexOf("Completed today");
        assertTrue(orders.subList(0, today).containsAll(Arrays.asList("A.P. Møller - Mærsk B", "Vestas Wind Systems")));
        assertTrue(orders.subList(today, orders.size()).containsAll(Arrays.asList("Vestas Wind Systems", "Amount: 1,302.00 DKK")));
        // The holding that was not traded must not appear anywhere in the orders list.
        assertFalse(orders.contains("Novo Nordisk B"));
    }

    @Test
    public void sellsPartOfAHoldingFromTheSellOverview() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity overview = Screens.open(CustodyOverviewActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        Screens.await(overview, "Frit depot");
        final Activity custody = Screens.click(overview, "Frit depot");
        Screens.await(custody, "Novo Nordisk B");
        // Sell on the custody opens an overview of the holdings to sell, not a search.
        custody.findViewById(R.id.investment_custodies_sell).performClick();

        final Activity sellOverview = Screens.open(shadowOf(custody).getNextStartedActivity());
        assertEquals(SecuritySellOverviewActivity.class, sellOverview.getClass());
        Screens.await(sellOverview, "Novo Nordisk B");
        // Tapping a holding goes straight to the trade screen, whose price 723.78 DKK is awaited
        // next.
        final Activity trade = Screens.click(sellOverview, "Novo Nordisk B");
        assertEquals(SecurityTradeActivity.class, trade.getClass());
        Screens.await(trade, "Novo Nordisk B", "Frit depot", "723.78 DKK");
        ((EditText) trade.findViewById(R.id.quantity)).setText("10");
        Screens.placeAndSign(trade, server.getBank());

        final Activity custodyNow = Screens.click(overview, "Frit depot");
        // Selling 10 leaves "Number: 30", so the holding was 40 before the sale.
        assertTrue(Screens.await(custodyNow, "Number: 30").containsAll(Arrays.asList("Novo Nordisk B", "Number: 30")));
    }

    @Test
    public void aBuyFromDetailsTurnedWithThePhoneKeepsTheCustody() throws Exception {
        final Activity custody = fritDepot();
        custody.findViewById(R.id.investment_custodies_buy).performClick();
        final Activity search = Screens.open(shadowOf(custody).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.investment_search_query)).setText("Vestas");
        Screens.await(search, "Vestas Wind Systems");
        // The details screen is built through a controller from the intent the search tap
        // produced, so that it can be recreated as when the phone is turned.
        final ActivityController<SecurityDetailsActivity> details = Robolectric.buildActivity(SecurityDetailsActivity.class,
                Screens.click(search, "Vestas Wind Systems").getIntent()).setup();
        Screens.await(details.get(), "DK0061539921");

        // recreate takes the screen through destruction and creation with its saved state; the buy
        // after it must still carry the custody.
        details.recreate();
        Screens.await(details.get(), "DK0061539921");
        details.get().findViewById(R.id.investment_security_details_buy).performClick();
        final Activity trade = Screens.open(shadowOf(details.get()).getNextStartedActivity());
        assertTrue(Screens.await(trade, "Vestas Wind Systems", "Frit depot").contains("Frit depot"));
        // The controller-built screen is taken down by the test itself.
        details.pause().stop().destroy();
    }

    @Test
    public void aBondsNominalAmountTakesItsDecimalsAndStaysEditable() throws Exception {
        final Activity custody = fritDepot();
        final Activity trade = buyScreen(custody, "Realkredit", "1% Realkredit Danmark 2050", "DK0004615903");
        // The unit size label comes from the app's resources and is followed by 100, so the check
        // does not depend on the label's wording.
        Screens.await(trade, "1% Realkredit Danmark 2050", "Frit depot", trade.getString(R.string.investment_trade_unitsize_of) + " 100");

        // A unit size of 100 allows one decimal; with it typed, the amount can still be changed in front.
        final Editable nominal = ((EditText) trade.findViewById(R.id.quantity)).getText();
        // Worked through: "1000.5" is accepted with its one decimal; appending "5" would make a
        // second decimal and is not taken, so the text stays "1000.5"; inserting "2" in front then
        // gives "21000.5".
        nominal.append("1000.5");
        nominal.append("5");
        nominal.insert(0, "2");
        assertEquals("21000.5", nominal.toString());
    }

    @Test
    public void aBuyBeyondTheAccountsMoneyIsRefusedBeforeSigning() throws Exception {
        final Activity custody = fritDepot();
        final Activity trade = buyScreen(custody, "Møller", "A.P. Møller - Mærsk B", "DK0010244508");
        // Five at 11,261.25 DKK comes to 56,306.25 DKK, and this order is expected to be refused.
        Screens.await(trade, "A.P. Møller - Mærsk B", "Frit depot", "11,261.25 DKK");
        ((EditText) trade.findViewById(R.id.quantity)).setText("5");
        ((Toolbar) trade.findViewById(R.id.bottomToolbar)).getMenu().performIdentifierAction(R.id.action_placeOrder, 0);

        // Placing the order from the bottom toolbar must bring a dialog naming the account, not
        // the signing step.
        Screens.awaitDialog("There is not enough money on Lønkonto for this order");
        assertFalse(trade.isFinishing());
        // No SMS code was issued by the bank, so signing never began.
        assertNull(server.getBank().lastSmsCode);
    }
}
