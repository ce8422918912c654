/*
 * Two Robolectric tests work on a logged-in user's waiting limit order. The first opens the orders
 * list by its launcher intent, deletes the order from its details screen after confirming the
 * dialog, and opens a fresh list to see it gone. The second reaches the list through the
 * dashboard's Investment tab, edits the order by amount and signs it, then reads the changed
 * order's quantity and expiry and checks the list for its new amount. Every wait goes through
 * Screens, which bounds it at thirty seconds.
 */
package dk.daldelia.android.investment.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The orders list shows the waiting limit order; its details delete it, and the list no longer holds it; or edit it, changing that order and keeping its expiry. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    @Test
    public void listsTheOrdersAndDeletesTheOpenOne() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity orders = Screens.open(OrdersActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        // The orders completed months ago are no longer listed under "Completed today".
        assertTrue(Screens.await(orders, "A.P. Møller - Mærsk B", "No orders completed today").containsAll(
                Arrays.asList("A.P. Møller - Mærsk B", "No orders completed today")));

        final Activity details = Screens.click(orders, "A.P. Møller - Mærsk B");
        assertEquals(OrderDetailsActivity.class, details.getClass());
        assertTrue(Screens.await(details, "Limitordre").contains("Limitordre"));
        // The menu appears only once the details have loaded, so the test waits for the delete
        // item to be visible; clickMenuItem returns true only if the item was handled.
        Screens.await(() -> shadowOf(details).getOptionsMenu() != null
                && shadowOf(details).getOptionsMenu().findItem(R.id.action_delete_order).isVisible());
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_delete_order));
        Screens.confirm(Screens.awaitDialog("Delete order"));
        // Waiting for the details to finish keeps the list below from loading before the deletion
        // is done.
        Screens.await(details::isFinishing);

        // A new OrdersActivity loads the list again instead of the test reading the first one.
        final Activity ordersNow = Screens.open(OrdersActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        final List<String> texts = Screens.await(ordersNow, "No active orders");
        assertTrue(texts.contains("No active orders"));
        assertFalse(texts.contains("A.P. Møller - Mærsk B"));
    }

    @Test
    public void editsTheOpenOrder() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity dashboard = Screens.open(DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false));
        Screens.await(dashboard, "Investment");
        Screens.click(dashboard, "Investment");
        // The orders button is looked up by id, which finds nothing until the Investment tab has
        // been laid out.
        Screens.await(() -> dashboard.findViewById(R.id.buttonOrders) != null);
        dashboard.findViewById(R.id.buttonOrders).performClick();
        // The button is tapped directly rather than through Screens.click, so the started activity
        // is opened by hand.
        final Activity orders = Screens.open(shadowOf(dashboard).getNextStartedActivity());
        Screens.await(orders, "A.P. Møller - Mærsk B");
        final Activity details = Screens.click(orders, "A.P. Møller - Mærsk B");
        Screens.await(() -> shadowOf(details).getOptionsMenu() != null
                && shadowOf(details).getOptionsMenu().findItem(R.id.action_edit_order).isVisible());
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_edit_order));

        final Activity trade = Screens.open(shadowOf(details).getNextStartedActivity());
        assertEquals(SecurityTradeActivity.class, trade.getClass());
        // The expected expiry is today plus fourteen days in the screen's dd-MM-yyyy form, with
        // day and month padded to two digits.
        final String expiry = LocalDate.now().plusDays(14).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertTrue(Screens.await(trade, "A.P. Møller - Mærsk B", "Frit depot", expiry).contains(expiry));
        ((EditText) trade.findViewById(R.id.amount)).setText("10500");
        // Places the order, confirms the "Confirm order" dialog, signs with the bank the rule
        // holds, and waits until the trade screen finishes.
        Screens.placeAndSign(trade, server.getBank());

        final Activity changed = Screens.open(shadowOf(trade).getNextStartedActivity());
        final List<String> texts = Screens.await(changed, "Antal", "Limitordre");
        // Reads each value as the text that follows its label in the collected list, so the label
        // and its value must come next to each other there.
        assertEquals("1", texts.get(texts.indexOf("Antal") + 1));
        // The expiry the user left alone stays as it was.
        assertEquals(expiry, texts.get(texts.indexOf("Gyldig til") + 1));
        // The order itself changed: no second order stands beside it.
        final List<String> ordersNow = Screens.await(Screens.open(OrdersActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication())), "Amount: 10,500.00 DKK");
        assertTrue(ordersNow.contains("Amount: 10,500.00 DKK"));
        assertFalse(ordersNow.contains("Amount: 21,000.00 DKK"));
    }
}
