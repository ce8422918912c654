/*
 * Checks security search and details end to end under Robolectric against the bank server rule.
 * Both tests log in and type a query into the search screen, then tap the hit to open the details.
 * The first test checks the chart, the details texts and the fact-sheet link. The second test
 * rebuilds the details with a controller so it can recreate them.
 */
package dk.daldelia.android.investment.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.investment.security.SecurityDetailsActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** A search by name finds the security; tapping it shows its details with the price chart, depth, dividends and sheets. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySearchTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    @Test
    public void findsASecurityAndShowsItsDetails() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity search = Screens.open(SecuritySearchActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        ((EditText) search.findViewById(R.id.investment_search_query)).setText("Novo");
        Screens.await(search, "Novo Nordisk B");

        final Activity details = Screens.click(search, "Novo Nordisk B");
        assertEquals(SecurityDetailsActivity.class, details.getClass());
        // The chart draws points rather than text, so the wait polls for data with at least one
        // entry.
        Screens.await(() -> {
            final LineChart chart = details.findViewById(R.id.chart);
            return chart != null && chart.getData() != null && chart.getData().getEntryCount() > 0;
        });
        // Its market depth (best bid and ask), its dividends and its sheets, which open in the browser.
        assertTrue(Screens.await(details, "Novo Nordisk B", "DK0062498333", "723.78", "725.22", "14.40 DKK", "Faktaark")
                .containsAll(Arrays.asList("Novo Nordisk B", "DK0062498333", "723.78", "725.22", "14.40 DKK", "Faktaark")));
        Screens.click(details, "Faktaark");
        // The shadow records the browser intent instead of starting it, so its action and URL can
        // be checked.
        final Intent sheet = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sheet.getAction());
        // The URL must end with the fact-sheet path for NOVO-B.
        assertTrue(sheet.getDataString().endsWith("investment/market/securities/NOVO-B/sheets/fact"));
    }

    @Test
    public void theDetailsStayWhenThePhoneIsTurned() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity search = Screens.open(SecuritySearchActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        ((EditText) search.findViewById(R.id.investment_search_query)).setText("Novo");
        Screens.await(search, "Novo Nordisk B");
        // The tapped activity is used only for its intent. The details are rebuilt through a
        // controller, which can drive a recreate.
        final ActivityController<SecurityDetailsActivity> details = Robolectric.buildActivity(SecurityDetailsActivity.class,
                Screens.click(search, "Novo Nordisk B").getIntent()).setup();
        Screens.await(details.get(), "DK0062498333", "Faktaark");

        // Recreate runs the destroy-and-create cycle of a turn, and the same texts must show
        // again.
        details.recreate();
        assertTrue(Screens.await(details.get(), "DK0062498333", "Faktaark").contains("Faktaark"));
        // This activity was built here, so its lifecycle is ended here.
        details.pause().stop().destroy();
    }
}
