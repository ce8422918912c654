/*
 * Robolectric tests for the details screen of an outbox transfer, run against the bank server that
 * BankServerRule provides. Every test goes through openDetails, which logs customer 10000001 in,
 * opens the outbox list, taps the "Elregning" entry and stores that customer's first agreement in
 * a field. The test then picks a menu item through the activity's shadow and waits for the screen
 * to finish. It checks the outcome straight in the server's data, which includes the agreement's
 * outbox, the account balance and the receipts. tearDown ends the app process after each test, so
 * no login state carries into the next one.
 */
package dk.daldelia.android.sharedpayment.outbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.payment.giro.GiroTest;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.android.transfer.TransferActivityNoWizardTest;
import dk.daldelia.android.transfer.TransferWizardActivityDK;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/** A transfer waiting in the outbox, opened from the outbox list: pay it, delete it, or edit it in the transfer wizard. */
@RunWith(RobolectricTestRunner.class)
public class OutboxDetailsActivityDKTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    /**
     * The server-side agreement of the logged-in customer, which the assertions read. It is set
     * only by openDetails, so a test must call that first or this field is still null.
     */
    private Bank.Agreement agreement;

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    /** Opens the outbox as the dashboard's outbox tile does and taps the electricity bill. */
    private Activity openDetails() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        agreement = server.getBank().customers.get("10000001").agreements.get(0);
        final Activity outbox = Screens.open(OutboxActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        // Loads accounts and bank days on the outbox screen before the test waits for the entry
        // and taps it.
        TransferActivityNoWizardTest.loadAccountsAndBankDays(outbox);
        Screens.await(outbox, "Elregning");
        final Activity details = Screens.click(outbox, "Elregning");
        // Fails at once if tapping the entry opens any screen other than the DK details screen.
        assertTrue(details instanceof OutboxDetailsActivityDK);
        // Waiting for both the name and the amount means the details have loaded, not just the
        // title.
        Screens.await(details, "Elregning", "450.00");
        return details;
    }

    @Test
    public void payingSendsItToTheBankOnceSigned() throws Exception {
        final Activity details = openDetails();
        // The balance is read before confirming, so the debit can be checked as a difference
        // afterwards.
        final long balance = agreement.account("4711.100011").balance;

        assertTrue(shadowOf(details).clickMenuItem(R.id.action_confirm));
        // Confirming alone does not send the payment; it goes through only after the signing step
        // against the server's bank.
        GiroTest.sign(server.getBank());

        Screens.await(details::isFinishing);
        assertTrue(agreement.outbox.isEmpty());
        // The screen shows 450.00 and the balance drops by 45_000, so balances are held in
        // hundredths.
        assertEquals(balance - 45_000, agreement.account("4711.100011").balance);
        assertEquals("APPROVED", agreement.receipts.get(0).payments.get(0).status);
    }

    @Test
    public void aPaymentTheAccountCannotCoverIsRefusedAndStaysInTheOutbox() throws Exception {
        final Activity details = openDetails();
        ((Bank.Transfer) agreement.outbox.get(0).get("transfer")).amount = 5_000_000;
        final long balance = agreement.account("4711.100011").balance;

        assertTrue(shadowOf(details).clickMenuItem(R.id.action_confirm));
        final Dialog error = Screens.awaitDialog("Error");
        final String message = String.valueOf(((android.widget.TextView) error.findViewById(android.R.id.message)).getText());
        // The message is also the assertion's text, so a failure shows what the dialog actually
        // said.
        assertTrue(message, message.startsWith("There is not enough money on Lønkonto"));
        // After the refusal the item is still in the outbox and the balance is unchanged.
        assertEquals(1, agreement.outbox.size());
        assertEquals(balance, agreement.account("4711.100011").balance);
    }

    @Test
    public void deletingRemovesItFromTheOutbox() throws Exception {
        final Activity details = openDetails();

        assertTrue(shadowOf(details).clickMenuItem(R.id.action_delete));
        Screens.await(details::isFinishing);
        assertTrue(agreement.outbox.isEmpty());
    }

    @Test
    public void aFieldEditedInTheWizardIsSavedWithUpdate() throws Exception {
        final Activity details = openDetails();
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_edit));
        // In edit mode, tapping the entry's name opens the transfer wizard.
        final Activity wizard = Screens.click(details, "Elregning");
        assertTrue(wizard instanceof TransferWizardActivityDK);

        Screens.await(wizard, "Elregning");
        find(wizard.getWindow().getDecorView(), "Elregning").setText("El december");
        wizard.onBackPressed();
        // Robolectric does not pass results between activities by itself. The wizard's result code
        // and intent, set when back is pressed, are handed to the details screen by hand.
        shadowOf(details).receiveResult(wizard.getIntent(),
                shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        Screens.await(details, "El december");
        // The edited text is only stored on the server once update is chosen. The check after it
        // reads debtorText from the first outbox item.
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_update));

        Screens.await(details::isFinishing);
        final Map<String, Object> item = agreement.outbox.get(0);
        assertEquals("El december", ((Bank.Transfer) item.get("transfer")).debtorText);
    }

    /**
     * Searches depth first from the view for an EditText whose text equals the given text exactly
     * and which is shown, and returns the first one found, or null. The isShown check skips copies
     * of the same text on hidden views.
     */
    private static EditText find(final View view, final String text) {
        if (view instanceof EditText && text.contentEquals(((EditText) view).getText()) && view.isShown()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final EditText found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
