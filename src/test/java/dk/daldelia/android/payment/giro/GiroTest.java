/*
 * Tests the giro payment form and its wizard of edit pages against the bank replacement. Small
 * helpers imitate the user. One taps a field and collects the intent it starts, another hands a
 * page's result back to the screen that started it, and another presses digits on a numeric
 * keyboard found anywhere in a view tree. The sign helper fills the PIN and SMS dialog. newGiro
 * builds a complete giro on the form from the dashboard's payment tile: the saved receiver, the
 * Lønkonto account and 375.00. The tests compare the bank's state before and after to check
 * validation errors, the modulus 11 check, creditor name lookup, payment, the duplicate warning,
 * and editing and deleting in the outbox. Amounts in the bank are in hundredths, so 375.00 on
 * screen is 37_500.
 */
package dk.daldelia.android.payment.giro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.keyboard.NumberKeyView;
import dk.daldelia.android.sharedpayment.PaymentWidgetTest;
import dk.daldelia.android.sharedpayment.outbox.OutboxActivity;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.android.payment.R;
import dk.daldelia.mobilebank.AppStartTest;

/**
 * A new giro payment: paying a form without creditor and amount, or with a creditor number that fails the modulus 11
 * check, marks them and sends nothing; a saved receiver with the account and amount chosen on the wizard's pages is
 * paid with PIN and SMS code (after a question when the same giro waits in the outbox), or kept in the outbox, edited
 * there and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class GiroTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // The log-out empties the session's caches, as a new process would.
        MobilebankApplication.getMobilbankApplication().logout();
        // The log-out and process end run in this order after every test, including ones that
        // never logged in through the keypad.
        AppStartTest.endProcess();
    }

    private static CharSequence error(Activity screen, int field) {
        // Returns null when the field shows no error.
        return ((EditText) screen.findViewById(field)).getError();
    }

    @Test
    public void payingAGiroWithoutCreditorAndAmountShowsWhatIsMissing() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        // The count of future payments taken before paying shows at the end that nothing was sent.
        final int outgoing = server.getBank().customers.get("10000001").agreements.get(0).futurePayments.size();
        final Activity screen = Screens.open(GiroActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        Screens.await(screen, "Giro payment");

        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_pay));
        // Errors are set after the tap is handled, so the test waits for the creditor's error
        // before reading any of them.
        Screens.await(() -> error(screen, R.id.giro_card_to) != null);
        assertEquals("Creditor not defined", String.valueOf(error(screen, R.id.giro_card_to)));
        assertEquals("Amount too small", String.valueOf(error(screen, R.id.giro_amount)));
        // The date field has a default that passes validation, so only creditor and amount are
        // marked.
        assertNull(error(screen, R.id.giro_date));
        assertEquals(outgoing, server.getBank().customers.get("10000001").agreements.get(0).futurePayments.size());
    }

    /** Taps the field; returns the intent of the edit page it opens. */
    private static Intent tap(final Activity screen, final int field) {
        screen.findViewById(field).performClick();
        // Reading the started intent also removes it from the shadow's queue. This returns null if
        // the click started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Hands what the page returns back to the screen that started it. */
    private static void returned(final Activity screen, final Intent started, final Activity page) {
        // The result code and intent are read from the page's shadow after it has finished or been
        // backed out of.
        shadowOf(screen).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** Presses the digit's key of the numeric keyboard. */
    public static void press(final View view, final int digit) {
        // A key counts only when it is numeric and has the digit's value, so other key types with
        // the same value are passed over.
        if (view instanceof NumberKeyView && ((NumberKeyView) view).getNumericValue() == digit
                && ((NumberKeyView) view).getType() == NumberKeyView.KeyType.numeric) {
            view.performClick();
        }
        // The whole tree is searched, and every matching key is clicked. The instanceof test in
        // the loop condition stops leaf views at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            press(((ViewGroup) view).getChildAt(i), digit);
        }
    }

    /** Signs with PIN and the SMS code the bank sent. */
    public static void sign(final Bank bank) throws InterruptedException {
        final Dialog sign = Screens.awaitDialog("Sign");
        // The PIN field is enabled only after the dialog is ready, so typing earlier could be
        // lost.
        Screens.await(() -> sign.findViewById(dk.daldelia.android.R.id.otpPin).isEnabled());
        ((EditText) sign.findViewById(dk.daldelia.android.R.id.otpPin)).setText("1234");
        ((EditText) sign.findViewById(dk.daldelia.android.R.id.otpSms)).setText(bank.lastSmsCode);
        Screens.confirm(sign);
    }

    /** Types the digits on the wizard's page that a tap on the field opens. */
    private static void enter(final Activity screen, final int field, final GiroPage page, final int... digits) throws Exception {
        final Intent toPage = tap(screen, field);
        final GiroEditActivity edit = (GiroEditActivity) Screens.open(toPage);
        // The page's fragment is created after the wizard opens, so its keyboard cannot be looked
        // up earlier.
        Screens.await(() -> edit.getAdapter().getFragment(page) != null);
        final View keyboard = edit.getAdapter().getFragment(page).getView().findViewById(R.id.numericKeyboard);
        for (int digit : digits) {
            press(keyboard, digit);
        }
        // Backing out ends the wizard and leaves its result, which the next step passes to the
        // form.
        edit.onBackPressed();
        returned(screen, toPage, edit);
    }

    /** The giro form the dashboard's payment tile opens after a log-in on the keypad from the app's start. */
    private static Activity giroForm() throws Exception {
        return giroForm(PaymentWidgetTest.dashboardShowing(R.id.buttonPayment));
    }

    private static Activity giroForm(final Activity dashboard) throws Exception {
        // The payment tile's click starts the giro form, and the started intent is opened as a
        // real activity.
        dashboard.findViewById(R.id.buttonPayment).performClick();
        final Activity screen = Screens.open(shadowOf(dashboard).getNextStartedActivity());
        Screens.await(screen, "Giro payment");
        return screen;
    }

    /** A new giro to the saved receiver, from the account and with the amount chosen on the wizard's pages. */
    private static Activity newGiro(final Activity screen) throws Exception {

        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_payment_creditor));
        final Intent toReceivers = shadowOf(screen).getNextStartedActivity();
        final Activity receivers = Screens.open(toReceivers);
        Screens.await(receivers, "Fjernvarme (Acontobetaling)");
        Screens.click(receivers, "Fjernvarme (Acontobetaling)");
        // The receivers list is handed back right after the click, while the account page below
        // needs a back press first.
        returned(screen, toReceivers, receivers);

        final Intent toAccount = tap(screen, R.id.giro_from_account);
        final Activity account = Screens.open(toAccount);
        Screens.await(account, "Lønkonto");
        Screens.click(account, "Lønkonto");
        account.onBackPressed();
        returned(screen, toAccount, account);

        // The digits fill the amount from the right with two decimals: 3, 7, 5, 0, 0 shows as
        // 375.00, which the bank holds as 37_500.
        enter(screen, R.id.giro_amount, GiroPage.AMOUNT, 3, 7, 5, 0, 0);
        // 81705232 is the saved receiver's creditor number, shown once the receiver is chosen.
        assertTrue(Screens.await(screen, "81705232", "375.00").containsAll(Arrays.asList("81705232", "375.00")));
        return screen;
    }

    @Test
    public void aCreditorNumberFailingTheModulusElevenCheckIsMarked() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final int outgoing = server.getBank().customers.get("10000001").agreements.get(0).futurePayments.size();
        final Activity screen = Screens.open(GiroActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        Screens.await(screen, "Giro payment");
        // 81705233 differs from the saved receiver's valid 81705232 only in the last digit, so the
        // modulus 11 check fails.
        enter(screen, R.id.giro_card_to, GiroPage.GIRO_RECEIVER_ACCOUNT, 8, 1, 7, 0, 5, 2, 3, 3);
        assertTrue(Screens.await(screen, "81705233").contains("81705233"));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_pay));
        Screens.await(() -> error(screen, R.id.giro_card_to) != null);
        // Nothing reaches the bank, so the count of future payments stays the same.
        assertEquals("The creditor number is not correct", String.valueOf(error(screen, R.id.giro_card_to)));
        assertEquals(outgoing, server.getBank().customers.get("10000001").agreements.get(0).futurePayments.size());
    }

    @Test
    public void theCreditorsEditPageShowsThePayIdAndTheCreditorNumber() throws Exception {
        // The wizard is opened on the amount field of a giro that is already filled in.
        final GiroEditActivity edit = (GiroEditActivity) Screens.open(tap(newGiro(giroForm()), R.id.giro_amount));
        // The creditor's page beside the amount's, as the user swiping back to it sees it.
        Screens.await(() -> edit.getAdapter().getFragment(GiroPage.GIRO_RECEIVER_ACCOUNT) != null);
        // The expected line holds the pay id together with the creditor number 81705232.
        assertTrue(Screens.await(edit, "71<000000009876541+81705232<").contains("71<000000009876541+81705232<"));
    }

    @Test
    public void theBanksGiroCreditorsPassTheCheckDigitAndShowTheirNames() throws Exception {
        final GiroEditActivity edit = (GiroEditActivity) Screens.open(tap(giroForm(), R.id.giro_card_to));
        Screens.await(() -> edit.getAdapter().getFragment(GiroPage.GIRO_RECEIVER_ACCOUNT) != null);
        // The keyboard is looked up again for each digit from the current fragment view.
        for (int digit : new int[]{8, 5, 1, 2, 3, 4, 5, 9}) {
            press(edit.getAdapter().getFragment(GiroPage.GIRO_RECEIVER_ACCOUNT).getView().findViewById(R.id.numericKeyboard), digit);
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // the name is looked up after a pause
        assertTrue(Screens.await(edit, "Elselskabet Øst A/S").contains("Elselskabet Øst A/S"));
    }

    @Test
    public void paysANewGiroToASavedReceiver() throws Exception {
        final Activity screen = newGiro(giroForm());
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        // The balance is read before paying and compared once the bank has changed it.
        final long balance = agreement.accounts.get(0).balance;

        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_pay));
        sign(server.getBank());

        Screens.await(() -> agreement.accounts.get(0).balance != balance);
        // Traced: 375.00 on screen is 37_500 in hundredths, taken from the first account.
        assertEquals(balance - 37_500, agreement.accounts.get(0).balance);
    }

    @Test
    public void payingAGiroThatWaitsInTheOutboxAsksFirst() throws Exception {
        // One dashboard opens both forms, so both giros come from the same session.
        final Activity dashboard = PaymentWidgetTest.dashboardShowing(R.id.buttonPayment);
        final Activity kept = newGiro(giroForm(dashboard));
        // The first giro is kept in the outbox, and the form closes.
        assertTrue(shadowOf(kept).clickMenuItem(R.id.action_outbox));
        Screens.await(kept::isFinishing);
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        final long balance = agreement.accounts.get(0).balance;

        final Activity screen = newGiro(giroForm(dashboard));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_pay));
        // The same receiver, account and amount as the outbox's giro trigger the duplicate
        // question before the signing dialog.
        Screens.confirm(Screens.awaitDialog("Possible duplicate payment"));
        sign(server.getBank());

        Screens.await(() -> agreement.accounts.get(0).balance != balance);
        assertEquals(balance - 37_500, agreement.accounts.get(0).balance);
        // Paying does not remove the outbox entry: the seeded transfer and the kept giro make two.
        assertEquals(2, agreement.outbox.size());
    }

    @Test
    public void aGiroInTheOutboxIsEditedThenDeleted() throws Exception {
        final Activity screen = newGiro(giroForm());
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_outbox));
        Screens.await(screen::isFinishing);
        // The outbox now has the seeded transfer plus this giro.
        assertEquals(2, agreement.outbox.size());

        final Activity outbox = Screens.open(OutboxActivity.getLauncherIntent(screen));
        Screens.await(outbox, "375.00");
        final Activity details = Screens.click(outbox, "375.00");
        assertTrue(Screens.await(details, "Fjernvarme Fyn A/S", "81705232").contains("81705232"));
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_edit));
        // Pressing 0 appends a digit: 375.00 becomes 3,750.00, that is 37_500 becomes 375_000 in
        // hundredths.
        enter(details, R.id.giro_amount, GiroPage.AMOUNT, 0);
        assertTrue(Screens.await(details, "3,750.00").contains("3,750.00"));
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_update));
        Screens.await(details::isFinishing);
        // Index 1 is the giro kept by this test, since index 0 is the seeded transfer.
        assertEquals(375_000, ((Bank.Transfer) agreement.outbox.get(1).get("transfer")).amount);

        // Opened again from the outbox, the edited giro is deleted.
        final Activity outboxAgain = Screens.open(OutboxActivity.getLauncherIntent(screen));
        Screens.await(outboxAgain, "3,750.00");
        final Activity updated = Screens.click(outboxAgain, "3,750.00");
        // The reopened details must show the stored update, not the earlier amount.
        assertTrue(Screens.await(updated, "81705232", "3,750.00").contains("3,750.00"));
        assertTrue(shadowOf(updated).clickMenuItem(R.id.action_delete));
        Screens.await(updated::isFinishing);
        // Deleting leaves one entry in the outbox.
        assertEquals(1, agreement.outbox.size());
        // Only the seeded transfer is left.
        assertNull(agreement.outbox.get(0).get("card"));
    }
}
