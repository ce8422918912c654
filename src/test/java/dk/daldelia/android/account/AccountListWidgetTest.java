package dk.daldelia.android.account;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** After log-in the dashboard's account list shows each account with its balance. */
@RunWith(RobolectricTestRunner.class)
public class AccountListWidgetTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void dashboardListsTheAccountsWithTheirBalances() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false)).setup().get();
        final List<String> texts = dk.daldelia.android.accounttransaction.AccountMovementTest.awaitTexts(dashboard,
                "Lønkonto", "Opsparing", "31,154.50", "50,000.00");
        assertTrue(texts.contains("Lønkonto"));
        assertTrue(texts.contains("Opsparing"));
        assertTrue(texts.contains("31,154.50"));
        assertTrue(texts.contains("50,000.00"));
    }
}
