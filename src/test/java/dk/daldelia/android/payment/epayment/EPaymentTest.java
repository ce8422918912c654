package dk.daldelia.android.payment.epayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.dashboard.model.DomainWidget;
import dk.daldelia.android.dashboard.model.WidgetType;
import dk.daldelia.android.dashboard.service.DashboardDomainService;
import dk.daldelia.android.sharedpayment.outbox.OutboxActivity;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.giro.GiroTest;
import dk.daldelia.android.task.SilentListener;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/**
 * The unpaid e-payments: the list and the dashboard widget, the details of one, paying a part of it from a chosen
 * account with PIN and SMS code, deleting it, its invoice, and putting it in the outbox where it is paid as a giro.
 */
@RunWith(RobolectricTestRunner.class)
public class EPaymentTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // The log-out empties the session's caches, as a new process would.
        MobilebankApplication.getMobilbankApplication().logout();
        AppStartTest.endProcess();
    }

    @Test
    public void paysAnEPaymentFromTheChosenAccount() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        // The controller is kept so the list can be paused and resumed after paying, which makes
        // it load again.
        final ActivityController<EPaymentActivity> listController = Robolectric.buildActivity(EPaymentActivity.class,
                EPaymentActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication())).setup();
        final Activity list = listController.get();
        Screens.await(list, "Elregning december", "Vandafgift 1. kvartal");

        final Activity details = Screens.click(list, "Elregning december");
        // The summary's amount shows before the details load, so this alone does not mean the
        // details are ready.
        Screens.await(details, "1,245.50");
        awaitDetails(details);
        pickAccount(details, edit -> {
            // Choosing the account goes on to the amount page: a part of the bill is paid.
            final View amountPage = ((FragmentActivity) edit).getSupportFragmentManager().getFragments().stream()
                    .filter(EPaymentAmountFragment.class::isInstance).findFirst().get().getView();
            // A long press on delete clears the prefilled amount, so the digits below make the
            // whole new amount.
            amountPage.findViewById(R.id.delete).performLongClick();
            // Amounts are typed in hundredths: 1, 0, 0, 0, 0, 0 gives 100000, that is 1,000.00 of
            // the 1,245.50 bill.
            for (int digit : new int[]{1, 0, 0, 0, 0, 0}) {
                GiroTest.press(amountPage.findViewById(R.id.numericKeyboard), digit);
            }
        });

        assertTrue(shadowOf(details).clickMenuItem(R.id.action_pay));
        GiroTest.sign(server.getBank());

        Screens.await(details::isFinishing);
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        // Of the two unpaid e-payments, only the other one is left with the bank.
        assertEquals(1, agreement.epayments.size());
        final Bank.Transfer paid = agreement.futurePayments.get(agreement.futurePayments.size() - 1);
        // 100_000 hundredths is the 1,000.00 typed on the amount page, not the full bill.
        assertEquals(100_000, paid.amount);
        assertEquals(agreement.accounts.get(0).id, paid.debtorId);
        // The user is back on the list, which loads the unpaid e-payments again.
        listController.pause().resume();
        Screens.await(() -> !AppStartTest.texts(list).contains("Elregning december"));
        assertTrue(AppStartTest.texts(list).contains("Vandafgift 1. kvartal"));
    }

    /** Picks Lønkonto on the edit wizard that a tap on the account opens; {@code then} acts on the wizard before it closes. */
    private static void pickAccount(final Activity details, final Consumer<Activity> then) throws Exception {
        // The log-in screen loads the bank days after log-in; the date page of the edit wizard reads them.
        BankDayService.initBankDaysHandler(new SilentListener<>());
        // The handler is read only after it is set, since the wizard's date page needs the bank
        // days.
        Screens.await(() -> BankDayService.getBankDaysHandler() != null);
        details.findViewById(R.id.account).performClick();
        // The tap only records the wizard's intent. The test opens the wizard itself and keeps the
        // intent to hand the result back.
        final Intent editIntent = shadowOf(details).getNextStartedActivity();
        final Activity edit = Screens.open(editIntent);
        Screens.await(edit, "Lønkonto");
        Screens.click(edit, "Lønkonto");
        then.accept(edit);
        // Back closes the wizard with its result. The result code and data are then taken from its
        // shadow and delivered to the details screen by hand.
        edit.onBackPressed();
        shadowOf(details).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    /** Opens the e-payment list as the widget's "view all" does, and the details of the e-payment with the label. */
    private static Activity openDetails(final String label, final String amount) throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity list = Screens.open(EPaymentActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        Screens.await(list, label);
        final Activity details = Screens.click(list, label);
        assertTrue(Screens.await(details, amount).contains(amount));
        awaitDetails(details);
        return details;
    }

    /**
     * Waits until the e-payment's details have come from the bank: the screen shows the summary's amount at once, and its
     * fields and menu act only on the loaded details.
     */
    private static void awaitDetails(final Activity details) throws InterruptedException {
        Screens.await(() -> details.findViewById(R.id.account).hasOnClickListeners());
    }

    @Test
    public void dashboardWidgetShowsTheUnpaidEPaymentsAndOpensOne() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        // A dashboard saved with the e-payment widget on top of the day-to-day tab.
        DashboardDomainService.getDomainWidgets(2).add(0, DomainWidget.createWidget(WidgetType.EPAYMENT));
        final Activity dashboard = Screens.open(DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false));
        assertTrue(Screens.await(dashboard, "Elregning december", "Vandafgift 1. kvartal").contains("Vandafgift 1. kvartal"));

        final Activity details = Screens.click(dashboard, "Vandafgift 1. kvartal");
        // From the widget, the details open in the DK variant of the details screen.
        assertTrue(details instanceof DKEPaymentDetailsActivity);
        assertTrue(Screens.await(details, "512.00").contains("512.00"));
    }

    @Test
    public void deletesAnEPaymentAfterConfirmation() throws Exception {
        final Activity details = openDetails("Vandafgift 1. kvartal", "512.00");
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_delete));
        Screens.confirm(Screens.awaitDialog("Do you want to delete this payment?"));

        Screens.await(details::isFinishing);
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        assertEquals(1, agreement.epayments.size());
        assertEquals("Elregning december", agreement.epayments.get(0).get("label"));
    }

    @Test
    public void invoiceOpensInTheAppsWebView() throws Exception {
        final Activity details = openDetails("Elregning december", "1,245.50");
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_view_invoice));
        // Peeking leaves the intent in place for the getNextStartedActivity below.
        Screens.await(() -> shadowOf(details).peekNextStartedActivity() != null);

        final Intent web = shadowOf(details).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        final Activity page = Screens.open(web);
        assertEquals("Elregning december", page.getTitle().toString());
        assertTrue(page.findViewById(R.id.fragmentWebView) instanceof WebView);
    }

    @Test
    public void anEPaymentPutInTheOutboxIsPaidThereAsAGiro() throws Exception {
        final Activity details = openDetails("Elregning december", "1,245.50");
        pickAccount(details, edit -> { });
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_outbox));
        Screens.await(details::isFinishing);
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        assertEquals(1, agreement.epayments.size());
        // The e-payment leaves the unpaid list. The outbox now holds the seeded entry plus this
        // one.
        assertEquals(2, agreement.outbox.size());

        final Activity outbox = Screens.open(OutboxActivity.getLauncherIntent(details));
        Screens.await(outbox, "Elselskabet Nord A/S");
        final Activity giro = Screens.click(outbox, "Elselskabet Nord A/S");
        assertTrue(Screens.await(giro, "85312642", "1,245.50").contains("1,245.50"));
        assertTrue(shadowOf(giro).clickMenuItem(R.id.action_confirm));
        GiroTest.sign(server.getBank());

        // Paying from the outbox removes the giro from it, leaving only the seeded entry.
        Screens.await(() -> agreement.outbox.size() == 1);
        final Bank.Transfer paid = agreement.futurePayments.get(agreement.futurePayments.size() - 1);
        assertEquals("+71<000000000012344+85312642", paid.creditorId);
        // 124_550 hundredths is the full 1,245.50, as no part was chosen this time.
        assertEquals(124_550, paid.amount);
    }
}
