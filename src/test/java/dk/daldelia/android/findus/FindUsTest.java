package dk.daldelia.android.findus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.mobilebank.AppStartTest;

/** Find us, without logging in: from the dashboard's widget to the list of ATMs and branches, its search, and a
 * branch's details from its marker on the map. */
@RunWith(RobolectricTestRunner.class)
public class FindUsTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Open screens are closed before the process ends.
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    /** The first view below the root that is the one wanted. */
    private static View find(final View root, final Predicate<View> wanted) {
        // The search is depth first and tests the root itself before its children.
        if (wanted.test(root)) {
            return root;
        }
        // Only a ViewGroup is searched below, so a leaf ends the loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            final View found = find(((ViewGroup) root).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps what the map shows with the text: a marker, or an info window. */
    private static void tapOnMap(final Activity screen, final String text) throws InterruptedException {
        View map = null;
        for (Fragment page : ((FindUsActivity) screen).getSupportFragmentManager().getFragments()) {
            // The last map fragment wins. With none, root stays null, find returns null, and the
            // wait below never succeeds.
            map = page instanceof FindUsMapFragment ? page.requireView() : map;
        }
        final View root = map;
        final Predicate<View> shown = view -> view instanceof TextView && text.equals(((TextView) view).getText().toString());
        Screens.await(() -> find(root, shown) != null);
        // The match is searched again because the wait does not keep it.
        find(root, shown).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findsABranchFromTheWidgetThroughTheListAndItsSearch() throws Exception {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final Activity dashboard = Screens.open(DashboardActivity.getLauncherIntent(app, false));
        // Once the widget's map shows the bank's places, its footer offers them as a list.
        final Predicate<View> footer = view -> view instanceof Toolbar
                && ((Toolbar) view).getMenu().findItem(R.id.findus_widget_action_list) != null
                && ((Toolbar) view).getMenu().findItem(R.id.findus_widget_action_list).isVisible();
        Screens.await(() -> find(dashboard.getWindow().getDecorView(), footer) != null);
        ((Toolbar) find(dashboard.getWindow().getDecorView(), footer)).getMenu().performIdentifierAction(R.id.findus_widget_action_list, 0);
        shadowOf(Looper.getMainLooper()).idle();
        final Activity list = Screens.open(shadowOf(dashboard).getNextStartedActivity());
        final List<String> all = Screens.await(list, "Hæveautomat Bankgade", "Daldelia Bank København");
        assertTrue(all.toString(), all.containsAll(Arrays.asList("Hæveautomat Bankgade", "Daldelia Bank København")));

        ((SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("Aarhus", false);
        final List<String> found = Screens.await(list, "Daldelia Bank Aarhus", "Hæveautomat Søndergade");
        assertTrue(found.toString(), found.containsAll(Arrays.asList("Daldelia Bank Aarhus", "Hæveautomat Søndergade")));
        // A place outside Aarhus must drop out of the list.
        assertFalse(found.toString(), found.contains("Hæveautomat Bankgade"));

        // The row shows the branch on the map, where its marker joins the ATM next door until the user zooms in.
        Screens.click(list, "Daldelia Bank Aarhus");
        // The map is tapped in order: the cluster to zoom in, then the branch's marker, then its
        // info window.
        tapOnMap(list, "2 places");
        tapOnMap(list, "Daldelia Bank Aarhus");
        tapOnMap(list, "Daldelia Bank Aarhus\nSøndergade 20");
        // The details screen starts later. peek leaves the intent in place for the get below.
        Screens.await(() -> shadowOf(list).peekNextStartedActivity() != null);
        final Activity details = Screens.open(shadowOf(list).getNextStartedActivity());
        final List<String> texts = Screens.await(details, "aarhus@daldelia.dk", "70 10 10 20");
        assertTrue(texts.toString(), texts.contains("Søndergade 20, 8000 Aarhus C"));
        // Of the rows, only the five weekdays' opening hours have a cash service line.
        assertEquals(texts.toString(), 5, Collections.frequency(texts, "Cash service"));
    }
}
