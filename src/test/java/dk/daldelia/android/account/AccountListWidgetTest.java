/*
 * Drives the real dashboard against BankServerRule's stub bank. Each test logs in as the same test
 * user through LoginTest, waits for the account list, then reads the texts on screen. The tall
 * screen qualifier lets the rows on the dashboard and on opened screens be laid out at once,
 * because texts are read from the rows on screen.
 */
package dk.daldelia.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.accounttransaction.AccountMovementTest;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.LoginTest;
import dk.daldelia.android.sharedpayment.PaymentWidgetTest;
import dk.daldelia.mobilebank.AppStartTest;

/** After log-in the dashboard's account list shows each account with its balance; a tapped account opens its movements. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AccountListWidgetTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Runs before the rule's after(), which stops the server, because a JUnit rule wraps the
        // @After methods.
        AppStartTest.endProcess();
    }

    private static Activity dashboard() throws Exception {
        return PaymentWidgetTest.showing(LoginTest.dashboard("10000001", "1234"), R.id.accountListWidgetRecyclerView);
    }

    @Test
    public void dashboardListsTheAccountsWithTheirBalances() throws Exception {
        final Activity dashboard = dashboard();
        // Waits for all four texts, then checks each one, so a wait that ends without one of them
        // still fails here.
        final List<String> texts = dk.daldelia.android.accounttransaction.AccountMovementTest.awaitTexts(dashboard,
                "Lønkonto", "Opsparing", "31,154.50", "50,000.00");
        assertTrue(texts.contains("Lønkonto"));
        assertTrue(texts.contains("Opsparing"));
        assertTrue(texts.contains("31,154.50"));
        assertTrue(texts.contains("50,000.00"));
    }

    @Test
    public void aTappedAccountShowsItsOwnTermsAndItsFuturePaymentsSignedForIt() throws Exception {
        final Activity dashboard = dashboard();
        Screens.await(dashboard, "Lønkonto", "Opsparing");
        final Activity salary = Screens.click(dashboard, "Lønkonto");
        AccountMovementTest.awaitTexts(salary, "Netto");
        AccountMovementTest.tapRow(salary, "Future payments");
        // The amount is the text right after the payment's name: if the name sits at index i of
        // the returned texts, the check reads index i + 1.
        final List<String> payments = AccountMovementTest.awaitTexts(salary, "Til opsparing");
        // The payment's amount under the group's total: out of this account, so negative like the total.
        assertEquals(payments.toString(), "-2,000.00", payments.get(payments.indexOf("Til opsparing") + 1));

        // Clicks on the dashboard again, which the test still holds after the salary screen
        // opened, to get a second account screen.
        final Activity savings = Screens.click(dashboard, "Opsparing");
        // The menu acts on the account once the accounts have loaded, which titles the screen.
        AccountMovementTest.awaitTexts(savings, "Opsparing");
        AccountMovementTest.tapMenu(savings, R.id.action_info);
        final List<String> terms = AccountMovementTest.awaitTexts(AccountMovementTest.next(savings), "Kreditrente", "1,25 %");
        assertTrue(terms.toString(), terms.containsAll(List.of("1,25 %", "0,00 %")));
    }
}
