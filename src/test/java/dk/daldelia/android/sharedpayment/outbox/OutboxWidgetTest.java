/*
 * Robolectric tests for the dashboard's outbox widget, run against the bank server from
 * BankServerRule. The dashboard is reached through PaymentWidgetTest.dashboardShowing, which logs
 * in and moves to the tab holding the outbox list. The widget's footer menu actions are then fired
 * through footer. One test opens a waiting payment and the full outbox. The other sets up a
 * receipt batch directly in the server data before the dashboard loads, then checks the batch's
 * sections.
 */
package dk.daldelia.android.sharedpayment.outbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.PaymentWidgetTest;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/** The dashboard's outbox tile: the waiting payments, their details, the whole outbox and the receipts. */
@RunWith(RobolectricTestRunner.class)
public class OutboxWidgetTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    /** The footer toolbar of the widget that holds the view. */
    static Toolbar footer(final View inWidget) {
        // Climbs from the given view through its parents until one, or the view itself, contains
        // the widget toolbar, and returns that toolbar. This finds the footer of the widget that
        // holds the given view.
        View view = inWidget;
        while (view.findViewById(dk.daldelia.android.R.id.widgetToolbar) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(dk.daldelia.android.R.id.widgetToolbar);
    }

    @Test
    public void showsTheWaitingPaymentsAndOpensTheirDetailsAndTheOutbox() throws Exception {
        final Activity dashboard = PaymentWidgetTest.dashboardShowing(R.id.outboxWidgetList);
        final List<String> texts = Screens.await(dashboard, "Elregning");
        assertTrue(texts.contains("Elregning"));

        assertTrue(Screens.click(dashboard, "Elregning") instanceof OutboxDetailsActivityDK);
        // performIdentifierAction with flags 0 runs the menu item as if the user had picked it.
        // The started activity is then read from the dashboard's shadow.
        footer(dashboard.findViewById(R.id.outboxWidgetList)).getMenu().performIdentifierAction(R.id.outbox_widget_action_view_all, 0);
        assertEquals(OutboxActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theReceiptsShowEachBatchAndItsPaymentsByStatus() throws Exception {
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        // The receipt batch is built before the dashboard opens, so the app loads it from the
        // server. The first outbox item, the 450.00 "Elregning" transfer, becomes an approved
        // payment. The first future payment is marked as waiting.
        final Bank.Transfer paid = (Bank.Transfer) agreement.outbox.remove(0).get("transfer");
        paid.status = "APPROVED";
        final Bank.Transfer later = agreement.futurePayments.get(0);
        later.status = "WAITING";
        server.getBank().addReceipt(agreement).payments.addAll(List.of(paid, later));
        final Activity dashboard = PaymentWidgetTest.dashboardShowing(R.id.outboxWidgetList);

        footer(dashboard.findViewById(R.id.outboxWidgetList)).getMenu().performIdentifierAction(R.id.outbox_widget_action_receipts, 0);
        final Activity receipts = Screens.open(shadowOf(dashboard).getNextStartedActivity());
        assertEquals(OutboxReceiptListActivity.class, receipts.getClass());
        // The batch is found and opened by the text "2", which matches the two payments added to
        // it above.
        Screens.await(receipts, "2");
        Screens.click(receipts, "2");
        final String approved = receipts.getString(R.string.outbox_receipts_sectionheader_approved_title);
        final String waiting = receipts.getString(R.string.outbox_receipts_sectionheader_waiting_title);
        // The screen is polled until the payment name, both section headers and the approved
        // amount appear.
        final List<String> texts = Screens.await(receipts, "Elregning", approved, "450.00", waiting);
        assertTrue(texts.toString(), texts.containsAll(List.of("Elregning", approved, "450.00")));
        // Each section's header sums the payments in that state.
        assertEquals(texts.toString(), "2,000.00", texts.get(texts.indexOf(waiting) + 1));
    }
}
