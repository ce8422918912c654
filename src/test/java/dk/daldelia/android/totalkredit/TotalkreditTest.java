/*
 * One Robolectric test for the dashboard's mortgage loan widget, run against the bank server from
 * BankServerRule. The test logs in, builds the dashboard directly and taps the loans button. It
 * then checks the loans list and the details of the tapped loan. Text waits, tapping and moving to
 * the next screen come from helpers in AccountMovementTest. The tall screen set in the class
 * configuration gives the dashboard room for the widget. tearDown ends the app process after the
 * test.
 */
package dk.daldelia.android.totalkredit;

import static dk.daldelia.android.accounttransaction.AccountMovementTest.awaitTexts;
import static dk.daldelia.android.accounttransaction.AccountMovementTest.next;
import static dk.daldelia.android.accounttransaction.AccountMovementTest.tapText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The dashboard's mortgage loan widget lists the loans at the mortgage institute; a tap shows a loan's details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TotalkreditTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void widgetListsTheLoansAndOpensTheDetailsOfOne() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        // TestLogIn has already set the session, so the dashboard is built directly without going
        // through the login screens.
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false)).setup().get();
        awaitTexts(dashboard, "Mortgage loans");
        dashboard.findViewById(R.id.buttonTotalKredit).performClick();
        // next(dashboard) gives the loans screen that the button started, and the following checks
        // read it.
        final Activity loans = next(dashboard);
        awaitTexts(loans, "Engvej 12, 8000 Aarhus C");
        // The list shows the loan's number and its debt as a negative amount.
        assertTrue(AppStartTest.texts(loans).containsAll(Arrays.asList("Mortgage loans", "-1,842,315.00", "Lån 7423-981245")));
        tapText(loans, "Engvej 12, 8000 Aarhus C");
        // The details screen is awaited on both a label and the rate. The assertion then adds the
        // debt with currency and the term in years.
        final List<String> texts = awaitTexts(next(loans), "Restgæld", "1,5 %");
        assertTrue(texts.containsAll(Arrays.asList("Restgæld", "-1,842,315.00 DKK", "Rente", "1,5 %", "24 år")));
    }
}
