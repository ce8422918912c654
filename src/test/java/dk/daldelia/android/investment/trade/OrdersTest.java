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

import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The orders list shows the waiting limit order; its details delete it, and the list no longer holds it; or edit it, changing that order. */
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
        assertTrue(Screens.await(orders, "A.P. Møller - Mærsk B", "Novo Nordisk B").containsAll(
                Arrays.asList("A.P. Møller - Mærsk B", "Novo Nordisk B")));

        final Activity details = Screens.click(orders, "A.P. Møller - Mærsk B");
        assertEquals(OrderDetailsActivity.class, details.getClass());
        assertTrue(Screens.await(details, "Limitordre").contains("Limitordre"));
        Screens.await(() -> shadowOf(details).getOptionsMenu() != null
                && shadowOf(details).getOptionsMenu().findItem(R.id.action_delete_order).isVisible());
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_delete_order));
        Screens.confirm(Screens.awaitDialog("Delete order"));
        Screens.await(details::isFinishing);

        final Activity ordersNow = Screens.open(OrdersActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        final List<String> texts = Screens.await(ordersNow, "No active orders");
        assertTrue(texts.contains("No active orders"));
        assertFalse(texts.contains("A.P. Møller - Mærsk B"));
    }

    @Test
    public void editsTheOpenOrder() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity orders = Screens.open(OrdersActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        Screens.await(orders, "A.P. Møller - Mærsk B");
        final Activity details = Screens.click(orders, "A.P. Møller - Mærsk B");
        Screens.await(() -> shadowOf(details).getOptionsMenu() != null
                && shadowOf(details).getOptionsMenu().findItem(R.id.action_edit_order).isVisible());
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_edit_order));

        final Activity trade = Screens.open(shadowOf(details).getNextStartedActivity());
        assertEquals(SecurityTradeActivity.class, trade.getClass());
        Screens.await(trade, "A.P. Møller - Mærsk B", "Frit depot");
        ((EditText) trade.findViewById(R.id.amount)).setText("10500");
        Screens.placeAndSign(trade, server.getBank());

        final Activity changed = Screens.open(shadowOf(trade).getNextStartedActivity());
        final List<String> texts = Screens.await(changed, "Antal", "Limitordre");
        assertEquals("1", texts.get(texts.indexOf("Antal") + 1));
        // The order itself changed: no second order stands beside it.
        final List<String> ordersNow = Screens.await(Screens.open(OrdersActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication())), "Amount: 10.500,00 DKK");
        assertTrue(ordersNow.contains("Amount: 10.500,00 DKK"));
        assertFalse(ordersNow.contains("Amount: 21.000,00 DKK"));
    }
}
