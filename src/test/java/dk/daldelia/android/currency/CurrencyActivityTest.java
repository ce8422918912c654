/*
 * Checks the currency screen against the rule's bank server in two ways. In the first, the screen
 * is built directly after log-in and must list the bank's rates with their Danish names. In the
 * second, it is reached by tapping a rate on a returning customer's dashboard tile, and marking a
 * currency as a favourite and then showing favourites must keep that currency while others drop
 * out. The second test drives the toolbar menu directly and checks the item titles as well as the
 * favourites CurrencyService holds.
 */
package dk.daldelia.android.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.LoginTest;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.android.sharedpayment.PaymentWidgetTest;
import dk.daldelia.mobilebank.AppStartTest;

/** The currency screen as the dashboard's currency tile opens it: the bank's rates in a list, favourites shown on the menu's choice. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyActivityTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void showsTheBanksRates() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final CurrencyActivity activity = Robolectric.buildActivity(CurrencyActivity.class,
                CurrencyActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication())).setup().get();
        // Polls for up to ten seconds: each pass sleeps 20 ms to give other threads time, then
        // runs the main looper's queued work so the rates can reach the list.
        final long end = System.currentTimeMillis() + 10_000;
        while (!AppStartTest.texts(activity).contains("EUR") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final List<String> texts = AppStartTest.texts(activity);
        System.out.println(texts);
        // The loop ends on the deadline whether or not the text appeared, so a timeout shows up as
        // a failure here.
        assertTrue(texts.containsAll(Arrays.asList("EUR", "Euro", "USD", "Amerikanske dollar")));
    }

    @Test
    public void aTickedFavouriteStaysInTheFavouritesList() throws Exception {
        final android.app.Activity dashboard = PaymentWidgetTest.showing(LoginTest.returningCustomer("10000001").get(1),
                R.id.currency_widget_listview);
        Screens.await(dashboard, "USD");
        // Tapping a rate on the tile starts the currency screen; the cast is needed because the
        // test uses that screen's toolbar menu.
        final CurrencyActivity activity = (CurrencyActivity) Screens.click(dashboard, "USD");
        final android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(dk.daldelia.android.R.id.toolbar)).getMenu();
        // Switches the screen to its currency list page, where favourites are marked.
        menu.performIdentifierAction(R.id.action_show_currency_list, 0);
        Screens.await(activity, "USD");
        final java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // The row is found by content description, not by text, and its first match is clicked to
        // make it a favourite.
        activity.getWindow().getDecorView().findViewsWithText(found, "Amerikanske dollar", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();

        // The list page's menu comes with the next frame.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Before the switch the menu offers to show favourites; afterwards that item gives way to
        // one offering to show all.
        assertEquals("Show favourites", menu.findItem(R.id.action_favorites_off).getTitle().toString());
        assertTrue(menu.performIdentifierAction(R.id.action_favorites_off, 0));
        // Another currency leaving the list shows that the filter has been applied, while the
        // marked currency must remain.
        Screens.await(() -> !AppStartTest.texts(activity).contains("GBP"));
        assertEquals("Show all", menu.findItem(R.id.action_favorites_on).getTitle().toString());
        final List<String> texts = AppStartTest.texts(activity);
        assertTrue(texts.toString(), texts.contains("Amerikanske dollar"));
        // The favourite must also be present in the favourites the service holds, not only on the
        // screen.
        assertTrue(dk.daldelia.android.currency.service.CurrencyService.getFavorites().contains(
                dk.daldelia.android.model.enumeration.CurrencyType.USD));
    }
}
