/*
 * Logs in, opens the dashboard, switches to its Investment tab and waits for the custody and index
 * widgets, then checks where each widget leads. Taps on texts go through Screens.click, which
 * opens the started activity and returns it. Taps on the search, sell and orders buttons only pop
 * the next started intent, whose class name is compared, so those screens are never built. The
 * class runs on a tall 411 by 2000 dp screen configuration.
 */
package dk.daldelia.android.investment.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.investment.custody.CustodyActivity;
import dk.daldelia.android.investment.market.MarketOverviewActivity;
import dk.daldelia.android.investment.search.SecuritySearchActivity;
import dk.daldelia.android.investment.trade.OrdersActivity;
import dk.daldelia.android.investment.trade.SecuritySellOverviewActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The dashboard's investment tab: its widgets show the custodies and the indexes, and lead to the investment screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class InvestmentWidgetsTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    @Test
    public void theInvestmentTabsWidgetsLeadToTheirScreens() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity dashboard = Screens.open(DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false));
        Screens.await(dashboard, "Investment");
        // The result of this click is not used; only the tab's content is awaited next.
        Screens.click(dashboard, "Investment");
        assertTrue(Screens.await(dashboard, "Frit depot", "Aktiesparekonto", "OMX Copenhagen 25", "S&P 500")
                .containsAll(Arrays.asList("Frit depot", "Aktiesparekonto", "OMX Copenhagen 25", "S&P 500")));

        // Both clicks start from the same dashboard, and each returned screen is kept in Screens'
        // list and closed by closeAll after the test.
        assertEquals(CustodyActivity.class, Screens.click(dashboard, "Frit depot").getClass());
        assertEquals(MarketOverviewActivity.class, Screens.click(dashboard, "OMX Copenhagen 25").getClass());
        dashboard.findViewById(R.id.buttonSearch).performClick();
        // Each getNextStartedActivity call removes the intent it returns, so every button must be
        // checked right after its own tap.
        assertEquals(SecuritySearchActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.buttonSell).performClick();
        assertEquals(SecuritySellOverviewActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.buttonOrders).performClick();
        assertEquals(OrdersActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
