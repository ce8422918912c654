/*
 * Logs the test customer in against the rule's bank server, opens the dashboard, picks the salary
 * account in the account selector's bottom sheet, and checks that its movements then appear on the
 * dashboard. tearDown logs out and ends the process after the test, so each test starts in a fresh
 * process.
 */
package dk.daldelia.android.accounttransaction;

import static dk.daldelia.android.accounttransaction.AccountMovementTest.awaitTexts;
import static dk.daldelia.android.accounttransaction.AccountMovementTest.tapText;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The dashboard's "choose account" widget adds a widget with the latest movements of the chosen account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AccountTransactionListWidgetTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Logging out drops the app's caches of this customer's accounts and spending.
        MobilebankApplication.getMobilbankApplication().logout();
        AppStartTest.endProcess();
    }

    @Test
    public void chosenAccountGetsAWidgetWithItsLatestMovements() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false)).setup().get();
        awaitTexts(dashboard, "Choose account");
        // This is checked before the account is chosen, so a later appearance of this movement
        // text can only come from the widget the choice adds.
        assertTrue(!AppStartTest.texts(dashboard).contains("Netto"));
        dashboard.findViewById(R.id.buttonChooseAccount).performClick();
        final ViewGroup selector = dashboard.findViewById(R.id.bottomsheetRecyclerView);
        // Waits until the sheet's list holds more than one row, so the tap below has rows to
        // search.
        AccountMovementTest.await(() -> selector.getChildCount() > 1);
        tapText(selector, "Lønkonto");
        // Three texts are awaited but only two are asserted on the returned list, so the test
        // fails on content rather than depending on how the wait ends.
        final List<String> texts = awaitTexts(dashboard, "Netto", "Husleje", "Løn");
        assertTrue(texts.contains("Netto"));
        assertTrue(texts.contains("Husleje"));
    }
}
