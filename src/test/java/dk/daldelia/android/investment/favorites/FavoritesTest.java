/*
 * Checks favourites end to end under Robolectric against the bank server rule. The first test
 * stars securities from their details screens, then uses the dashboard widget's own toolbar menu
 * for full screen and "Show all". In full screen it drives the adapter and view holder calls
 * directly, then checks that the list of all favourites keeps the new order and has lost the
 * removed one. The second test stops the bank before opening that list, so the favourite must
 * still show without a server reply.
 */
package dk.daldelia.android.investment.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/**
 * The star on a security's details makes it a favourite; the dashboard's favourites widget lists the favourites and, full
 * screen, lets the user drag one to another place and swipe one away; its "Show all" opens the list of them all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class FavoritesTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    @Test
    public void starredSecuritiesShowInTheWidgetThatReordersAndRemovesThem() throws Exception {
        final Activity dashboard = investmentTab();
        final Activity index = Screens.click(dashboard, "OMX Copenhagen 25");
        Screens.await(index, "Carlsberg B");
        // Each details screen opens on top of the index and stays open. The star is toggled from
        // its menu.
        for (String name : new String[] {"Novo Nordisk B", "A.P. Møller - Mærsk B", "Carlsberg B"}) {
            final Activity details = Screens.click(index, name);
            Screens.await(details, name, "Dividends");
            assertTrue(shadowOf(details).clickMenuItem(R.id.action_favorite));
        }

        // The waits only need the three names to appear; their order is checked after full screen.
        Screens.await(dashboard, "Carlsberg B", "A.P. Møller - Mærsk B", "Novo Nordisk B");
        final RecyclerView list = dashboard.findViewById(R.id.favoritesListWidgetRecyclerView);
        final Menu menu = widgetMenu(dashboard);
        // Drag and swipe are used only in full screen. The wait makes sure the adapter has three
        // items and row 0 is bound before any row is read.
        menu.performIdentifierAction(R.id.action_full_screen, 0);
        Screens.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && list.findViewHolderForAdapterPosition(0) != null);

        // Carlsberg B was starred last but is first, so the newest favourite leads the list.
        assertEquals("Carlsberg B", nameAt(list, 0));

        // Dragging the first row one step down, then swiping the (new) first row and tapping its remove button.
        ((SwipeAndDragRecyclerAdapter) list.getAdapter()).onItemMoved(0, 1);
        // Runs the main looper's pending work so that row 0 shows the moved data before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Moving 0 to 1 gives the order Mærsk, Carlsberg, Novo.
        assertEquals("A.P. Møller - Mærsk B", nameAt(list, 0));
        ((SwipeItemViewHolder) list.findViewHolderForAdapterPosition(0)).onItemSwiped();
        // Swiping only reveals the remove button; the wait lets it become visible before the
        // click.
        Screens.await(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.favoritesListItemActionRemoveFavorite).isShown());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.favoritesListItemActionRemoveFavorite).performClick();

        menu.performIdentifierAction(R.id.action_show_all, 0);
        final Activity all = Screens.open(shadowOf(dashboard).getNextStartedActivity());
        assertEquals(FavoriteListActivity.class, all.getClass());
        final List<String> texts = Screens.await(all, "Carlsberg B", "Novo Nordisk B");
        assertFalse(texts.contains("A.P. Møller - Mærsk B"));
        // Carlsberg before Novo shows that the dragged order carried over to the full list.
        assertTrue(texts.indexOf("Carlsberg B") < texts.indexOf("Novo Nordisk B"));
    }

    @Test
    public void theListOfAllShowsTheFavouritesWhenTheirQuotesFail() throws Exception {
        final Activity dashboard = investmentTab();
        final Activity index = Screens.click(dashboard, "OMX Copenhagen 25");
        Screens.await(index, "DSV");
        final Activity details = Screens.click(index, "DSV");
        Screens.await(details, "DSV", "Dividends");
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_favorite));
        Screens.await(dashboard, "DSV");

        // With the bank stopped, quote requests fail, yet DSV must still be listed.
        server.stopBank();
        widgetMenu(dashboard).performIdentifierAction(R.id.action_show_all, 0);
        final Activity all = Screens.open(shadowOf(dashboard).getNextStartedActivity());
        assertEquals(FavoriteListActivity.class, all.getClass());
        assertTrue(Screens.await(all, "DSV").contains("DSV"));
    }

    /** Logs in and opens the dashboard's investment tab. */
    private static Activity investmentTab() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity dashboard = Screens.open(DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false));
        Screens.await(dashboard, "Investment");
        Screens.click(dashboard, "Investment");
        // Returns once the index row is shown, so callers can tap it straight away.
        Screens.await(dashboard, "OMX Copenhagen 25");
        return dashboard;
    }

    /** The menu on the toolbar of the dashboard's favourites widget. */
    private static Menu widgetMenu(final Activity dashboard) {
        View widget = dashboard.findViewById(R.id.favoritesListWidgetRecyclerView);
        // findViewById searches a view and its descendants, so this climbs parents until an
        // ancestor holds the widget's toolbar. The toolbar id comes from the core module's R, not
        // from investment's.
        while (widget.findViewById(dk.daldelia.android.R.id.widgetToolbar) == null) {
            widget = (View) widget.getParent();
        }
        return ((Toolbar) widget.findViewById(dk.daldelia.android.R.id.widgetToolbar)).getMenu();
    }

    private static String nameAt(final RecyclerView list, final int position) {
        // The row must be bound, or findViewHolderForAdapterPosition gives null; callers wait for
        // that first.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.listItemStartTop)).getText().toString();
    }
}
