/*
 * Exercises the quick transfer between own accounts under Robolectric. It drags an account row on
 * the dashboard onto another in the bottom-sheet selector, opens the QuickTransferActivity that
 * the drop starts, and fills its three pager pages. The helpers are used in order: row locates a
 * list's direct child, dragSalaryOntoSavings builds the drag, and fillIn covers amount, text and
 * confirm. The tests then pay through the toolbar and check the bank's movements and balances,
 * once directly and once after the activity is destroyed and rebuilt from its saved state.
 */
package dk.daldelia.android.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;

import java.util.ArrayList;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.LoginTest;
import dk.daldelia.android.sharedpayment.PaymentWidgetTest;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/**
 * The quick transfer between two own accounts: on the dashboard's account list one account is held and dragged onto
 * the receiving one in the selector that opens; the drop opens the quick transfer (amount, text, confirm), and the
 * list shows the new balances.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickTransferActivityTest {

    /**
     * The tests read the moved amounts and balances from this bank's first agreement.
     */
    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Closes open screens before ending the process, so the next test starts without leftover
        // activities.
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    /** The shown row of the list that holds the text. */
    private static View row(final View list, final String text) {
        final ArrayList<View> found = new ArrayList<>();
        // Collects every view under the list whose text matches. The first hit is used, so the
        // text must appear inside the list or get(0) throws.
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        // Climbs from the text view to the list's direct child, which is the whole row, since the
        // drag target and long press act on rows.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Drags the salary account onto the savings account on the dashboard; the quick transfer that the drop starts. */
    private static Intent dragSalaryOntoSavings(final Activity dashboard) throws Exception {
        Screens.await(dashboard, "Lønkonto", "Opsparing");
        // A long press on the salary row starts the drag and must be handled.
        assertTrue(row(dashboard.findViewById(R.id.accountListWidgetRecyclerView), "Lønkonto").performLongClick());

        // The drag as the system hands it to the drop zone: over the receiving account's row, then released there.
        final View zone = dashboard.findViewById(R.id.bottomsheetRecyclerView);
        // The drop zone only takes events once it is shown and has laid out its rows.
        Screens.await(() -> zone.isShown() && ((android.view.ViewGroup) zone).getChildCount() > 0);
        final View target = row(zone, "Opsparing");
        // Aims at the vertical middle of the receiving row so that the drop lands on it. x is a
        // fixed small offset inside the row.
        final float y = target.getY() + target.getHeight() / 2f;
        // The events are sent in the order the system delivers a drag: start, a move over the row,
        // the drop, and the end.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP,
                DragEvent.ACTION_DRAG_ENDED}) {
            zone.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(10).setY(y).build());
        }
        // The drop starts the quick transfer. Its intent is returned for the caller to open,
        // either directly or through an ActivityController.
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /** Types 25.00 and "Til opsparing" on a quick transfer and goes on to its confirm page. */
    private static void fillIn(final QuickTransferActivity activity) throws Exception {
        // 2500 øre is 25.00. It shows up as the movement of -2_500 on the salary account.
        LoginTest.type(activity.findViewById(R.id.numericKeyboard), "2500");
        // The pager only grows to its three pages once the amount has been accepted, so the test
        // waits for that before switching pages.
        Screens.await(() -> activity.getViewPager().getAdapter().getCount() == 3);
        activity.getViewPager().setCurrentItem(1);
        // Lets the text page settle before its field is filled.
        Screens.await(activity);
        ((EditText) activity.findViewById(R.id.text)).setText("Til opsparing");
        activity.getViewPager().setCurrentItem(2);
        // The confirm page must show both the typed text and the receiving account.
        Screens.await(activity, "Til opsparing", "Opsparing");
    }

    @Test
    public void anAccountDraggedOntoAnotherMovesTheAmountBetweenThem() throws Exception {
        // The dashboard must be showing its account list before the drag can start.
        final Activity dashboard = PaymentWidgetTest.showing(LoginTest.dashboard("10000001", "1234"),
                R.id.accountListWidgetRecyclerView);
        final QuickTransferActivity activity = (QuickTransferActivity) Screens.open(dragSalaryOntoSavings(dashboard));
        fillIn(activity);

        // The confirm page's menu comes with the next frame.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(((androidx.appcompat.widget.Toolbar) activity.findViewById(dk.daldelia.android.R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_pay, 0));
        Screens.await(activity::isFinishing);
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        // The salary account's newest movement carries the amount, with a minus sign, and the text
        // from the form.
        assertEquals(-2_500, agreement.account("4711.100011").movements.get(0).amount);
        assertEquals("Til opsparing", agreement.account("4711.100011").movements.get(0).text);
        // Savings ends at 5_002_500 øre, which is 25.00 more than before. The dashboard shows it
        // as 50,025.00.
        assertEquals(5_002_500, agreement.account("4711.100029").balance);
        // The dashboard's account list reloads after the transfer.
        assertTrue(Screens.await(dashboard, "31,129.50", "50,025.00").containsAll(java.util.Arrays.asList("31,129.50", "50,025.00")));
    }

    @Test
    public void theConfirmPageRebuiltAfterTheSystemDroppedItStillPaysTheAmountAndText() throws Exception {
        final Activity dashboard = PaymentWidgetTest.showing(LoginTest.dashboard("10000001", "1234"),
                R.id.accountListWidgetRecyclerView);
        final Intent intent = dragSalaryOntoSavings(dashboard);
        // Builds the activity through a controller so that its lifecycle can be driven by hand
        // below.
        final ActivityController<QuickTransferActivity> controller = Robolectric.buildActivity(QuickTransferActivity.class, intent).setup();
        fillIn(controller.get());

        // The user leaves the app; the system drops the screen in the background and rebuilds it on return.
        final android.os.Bundle saved = new android.os.Bundle();
        // Saves the instance state before destroying the activity, as the system does when it
        // drops a background screen.
        controller.pause().saveInstanceState(saved).stop().destroy();
        // Built from the same intent plus the saved bundle. Paying must still use the amount and
        // text entered before the activity was destroyed.
        final QuickTransferActivity rebuilt = Robolectric.buildActivity(QuickTransferActivity.class, intent).setup(saved).get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(((androidx.appcompat.widget.Toolbar) rebuilt.findViewById(dk.daldelia.android.R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_pay, 0));
        Screens.await(rebuilt::isFinishing);
        final Bank.Account salary = server.getBank().customers.get("10000001").agreements.get(0).account("4711.100011");
        assertEquals(-2_500, salary.movements.get(0).amount);
        assertEquals("Til opsparing", salary.movements.get(0).text);
    }
}
