/*
 * Checks the saved-receivers list that CreditorListActivity shows for domestic transfers, opened
 * directly from its launcher intent after a log-in. Deleting works through a long press, the
 * menu's delete item and a confirmation dialog. The test checks the bank's stored creditors as
 * well as the list's texts. A tap on a row finishes the activity with that receiver as its result,
 * which getPayment reads back.
 */
package dk.daldelia.android.sharedpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.account.model.CreditorPaymentType;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/** The saved receivers, as the transfer form's receivers menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class CreditorListActivityTest {

    /**
     * Provides the bank whose first agreement holds the saved creditors that the tests read and
     * seed.
     */
    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void aLongPressedReceiverIsDeletedAfterConfirming() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        // Opened straight from the launcher intent with the domestic transfer type, so the list
        // shows the receivers stored for that type.
        final Activity creditors = Screens.open(CreditorListActivity.getLauncherIntent(
                MobilebankApplication.getMobilbankApplication(), CreditorPaymentType.TRANSFER_DK));
        Screens.await(creditors, "Udlejer (Husleje)");

        final ListView list = creditors.findViewById(android.R.id.list);
        final View row = list.getChildAt(0);
        // Calls the list's long-click listener for row 0 as a long press would. That raises the
        // menu whose delete item is clicked next.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        // clickMenuItem returns true only when the delete item was present and handled.
        assertTrue(shadowOf(creditors).clickMenuItem(R.id.delete));
        Screens.confirm(Screens.awaitDialog(creditors.getString(R.string.sharedPayment_creditor_confirmDeletion_label)));

        final List<Bank.Creditor> saved = server.getBank().customers.get("10000001").agreements.get(0).creditors;
        // The deletion must reach the bank first, so the agreement's creditor list is awaited to
        // become empty.
        Screens.await(saved::isEmpty);
        // Only then is the row awaited to disappear from the screen, and asserted gone once the
        // wait ends.
        Screens.await(() -> !AppStartTest.texts(creditors).contains("Udlejer (Husleje)"));
        assertFalse(AppStartTest.texts(creditors).contains("Udlejer (Husleje)"));
    }

    @Test
    public void afterADeleteATappedReceiverIsChosen() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        // Seeds a second creditor with one entry before the list opens, so that two rows exist and
        // one remains after the delete.
        server.getBank().addCreditorEntry(server.getBank().addCreditor(agreement, "Vognmand"), "Leje", "3000.7654321", "Leje");
        final Activity creditors = Screens.open(CreditorListActivity.getLauncherIntent(
                MobilebankApplication.getMobilbankApplication(), CreditorPaymentType.TRANSFER_DK));
        Screens.await(creditors, "Udlejer (Husleje)", "Vognmand (Leje)");

        final ListView list = creditors.findViewById(android.R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertTrue(shadowOf(creditors).clickMenuItem(R.id.delete));
        Screens.confirm(Screens.awaitDialog(creditors.getString(R.string.sharedPayment_creditor_confirmDeletion_label)));
        Screens.await(() -> !AppStartTest.texts(creditors).contains("Udlejer (Husleje)")
                && AppStartTest.texts(creditors).contains("Vognmand (Leje)"));

        // Tapping the remaining row must finish the activity with that receiver. This shows that
        // the rows still return their own data once the first row is removed.
        Screens.click(creditors, "Vognmand (Leje)");
        assertTrue(creditors.isFinishing());
        assertEquals("Vognmand (Leje)", CreditorListActivity.getPayment(shadowOf(creditors).getResultIntent()).getName());
    }
}
