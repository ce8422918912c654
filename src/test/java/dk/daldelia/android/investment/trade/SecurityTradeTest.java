package dk.daldelia.android.investment.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.investment.custody.CustodyOverviewActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** From a custody (on a tall screen that shows all its holdings) the user finds a share, orders it, confirms, signs with PIN and SMS code, and then holds it there; selling part of a holding leaves the rest; a buy the account cannot pay is refused before signing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SecurityTradeTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    /** The bank replacement answers in Danish whatever language the app asks for: the app is Danish here, so the
     * amounts the trade screen reads back from what it shows are read as Danish. */
    @Before
    public void setUp() {
        MobilebankApplication.getMobilbankApplication().setLanguage(Language.DA_DK);
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    @Test
    public void buysAShareIntoTheCustody() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity overview = Screens.open(CustodyOverviewActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        Screens.await(overview, "Frit depot");
        final Activity custody = Screens.click(overview, "Frit depot");
        Screens.await(custody, "Novo Nordisk B");
        custody.findViewById(R.id.investment_custodies_buy).performClick();

        final Activity search = Screens.open(shadowOf(custody).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.investment_search_query)).setText("Vestas");
        Screens.await(search, "Vestas Wind Systems");
        final Activity details = Screens.click(search, "Vestas Wind Systems");
        Screens.await(details, "DK0061539921");
        details.findViewById(R.id.investment_security_details_buy).performClick();

        final Activity trade = Screens.open(shadowOf(details).getNextStartedActivity());
        assertEquals(SecurityTradeActivity.class, trade.getClass());
        Screens.await(trade, "Vestas Wind Systems", "Frit depot", "108,50 DKK");
        ((EditText) trade.findViewById(R.id.quantity)).setText("10");
        Screens.placeAndSign(trade, server.getBank());
        assertEquals(OrderDetailsActivity.class.getName(), shadowOf(trade).getNextStartedActivity().getComponent().getClassName());
        final Activity custodyNow = Screens.click(overview, "Frit depot");
        assertTrue(Screens.await(custodyNow, "Vestas Wind Systems").containsAll(Arrays.asList("Vestas Wind Systems", "Antal: 10")));
    }

    @Test
    public void sellsPartOfAHoldingFromTheSellOverview() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity overview = Screens.open(CustodyOverviewActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        Screens.await(overview, "Frit depot");
        final Activity custody = Screens.click(overview, "Frit depot");
        Screens.await(custody, "Novo Nordisk B");
        custody.findViewById(R.id.investment_custodies_sell).performClick();

        final Activity sellOverview = Screens.open(shadowOf(custody).getNextStartedActivity());
        assertEquals(SecuritySellOverviewActivity.class, sellOverview.getClass());
        Screens.await(sellOverview, "Novo Nordisk B");
        final Activity trade = Screens.click(sellOverview, "Novo Nordisk B");
        assertEquals(SecurityTradeActivity.class, trade.getClass());
        Screens.await(trade, "Novo Nordisk B", "Frit depot", "723,78 DKK");
        ((EditText) trade.findViewById(R.id.quantity)).setText("10");
        Screens.placeAndSign(trade, server.getBank());

        final Activity custodyNow = Screens.click(overview, "Frit depot");
        assertTrue(Screens.await(custodyNow, "Antal: 30").containsAll(Arrays.asList("Novo Nordisk B", "Antal: 30")));
    }

    @Test
    public void aBuyBeyondTheAccountsMoneyIsRefusedBeforeSigning() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity overview = Screens.open(CustodyOverviewActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        Screens.await(overview, "Frit depot");
        final Activity custody = Screens.click(overview, "Frit depot");
        Screens.await(custody, "Novo Nordisk B");
        custody.findViewById(R.id.investment_custodies_buy).performClick();
        final Activity search = Screens.open(shadowOf(custody).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.investment_search_query)).setText("Møller");
        Screens.await(search, "A.P. Møller - Mærsk B");
        final Activity details = Screens.click(search, "A.P. Møller - Mærsk B");
        Screens.await(details, "DK0010244508");
        details.findViewById(R.id.investment_security_details_buy).performClick();
        final Activity trade = Screens.open(shadowOf(details).getNextStartedActivity());
        Screens.await(trade, "A.P. Møller - Mærsk B", "Frit depot", "11.261,25 DKK");
        ((EditText) trade.findViewById(R.id.quantity)).setText("5");
        ((Toolbar) trade.findViewById(R.id.bottomToolbar)).getMenu().performIdentifierAction(R.id.action_placeOrder, 0);

        Screens.awaitDialog("There is not enough money on Lønkonto for this order");
        assertFalse(trade.isFinishing());
        assertNull(server.getBank().lastSmsCode);
    }
}
