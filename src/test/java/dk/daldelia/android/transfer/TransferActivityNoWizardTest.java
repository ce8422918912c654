/*
 * Tests the single transfer form, opened from the dashboard's transfer button after logging in
 * from the app's start. Forms are filled the way the user does it. pick chooses a row in a field's
 * list editor, keys types on a field's numeric keypad, and fill combines them for sender, amount,
 * text and receiver. Payments to another bank go through payToAnotherBank, which answers the
 * optional clearing question and returns the signing dialog that sign types into. The tests then
 * check toasts, field errors and the bank's movements, outbox and creditors. The await here polls
 * the main looper. Tests that read the latest toast depend on openForm clearing the log-in's toast
 * first.
 */
package dk.daldelia.android.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.login.LoginTest;
import dk.daldelia.android.model.miscellanious.BankDaysResponse;
import dk.daldelia.android.sharedpayment.PaymentWidgetTest;
import dk.daldelia.android.sharedpayment.outbox.OutboxActivity;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/**
 * The single transfer form as the dashboard's transfer button opens it after a log-in on the keypad from the app's
 * start; each field is filled through the editor a tap on it opens, and the signing dialog is typed into.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferActivityNoWizardTest {

    /**
     * The two own accounts of the logged-in customer. Typing either number without its dot as a
     * receiver names an own account.
     */
    private static final String SALARY = "4711.100011";
    private static final String SAVINGS = "4711.100029";

    /**
     * Each test reads and seeds this bank: movements, balances, outbox, creditors and the last SMS
     * code sent.
     */
    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        // Times out after thirty seconds without throwing. Callers assert the expected state
        // afterwards, so a timeout shows up as a failed assertion.
        final long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Sleeps between checks so that background responses can arrive, then idles the main
            // looper so their callbacks run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Loads the accounts and the bank days, as the dashboard and the log-in screen do before the user gets here. */
    public static void loadAccountsAndBankDays(final android.app.Activity activity) throws InterruptedException {
        // The accounts answer is ignored here. The wait below checks the service's lookup of the
        // salary account instead.
        AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>((dk.daldelia.android.AbstractTaskActivity) activity) {
            @Override
            public void success(final AccountsResponse result) {
            }
        });
        // A one-element array lets the callback flag, from inside the anonymous class, that the
        // bank days have arrived.
        final boolean[] bankDays = {false};
        BankDayService.initBankDaysHandler(new AbstractResponseListener<BankDaysResponse>((dk.daldelia.android.AbstractTaskActivity) activity) {
            @Override
            public void success(final BankDaysResponse result) {
                bankDays[0] = true;
            }
        });
        // Returns only when both loads are done, or once await gives up.
        await(() -> bankDays[0] && AccountService.getAccountById(SALARY) != null);
    }

    /** Logs Jens Hansen in from the app's start and taps the dashboard's transfer button. */
    static TransferActivityNoWizard openForm() throws Exception {
        final Activity dashboard = PaymentWidgetTest.dashboardShowing(R.id.buttonTransfer);
        // Clears the toast left by the log-in, so that later waits on the latest toast see only
        // the form's own.
        ShadowToast.reset(); // the log-in's
        dashboard.findViewById(R.id.buttonTransfer).performClick();
        return (TransferActivityNoWizard) Screens.open(shadowOf(dashboard).getNextStartedActivity());
    }

    /** Taps the field and picks the row that shows the text in the list its editor opens. */
    private static void pick(final Activity form, final int field, final String row) throws Exception {
        form.findViewById(field).performClick();
        // Idles so that the editor opened by the click is on screen before its rows are searched
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        Screens.await(form, row);
        Screens.click(form, row);
    }

    /** Taps the field, types the digits on the keypad of the editor it opens and presses OK. */
    private static void keys(final Activity form, final int field, final String digits) {
        form.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The keypad belongs to the editor that the click opened. The primary button commits the
        // digits and closes it.
        final NumericKeyboard keyboard = form.findViewById(R.id.numericKeyboard);
        LoginTest.type(keyboard, digits);
        keyboard.getPrimaryButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the form as the user does: the paying account, the amount in øre, the text and the receiver (a row or typed). */
    static void fill(final Activity form, final String amount, final String text, final String receiver) throws Exception {
        pick(form, R.id.transfer_sender_accountid, "Lønkonto");
        keys(form, R.id.transfer_amount, amount);
        ((EditText) form.findViewById(R.id.transfer_sender_msg)).setText(text);
        // A receiver made only of digits is typed as an account number. Any other text is picked
        // as a row. "4711100011" is therefore typed, and "Opsparing" is picked.
        if (receiver.matches("[0-9]+")) {
            keys(form, R.id.transfer_receiver_accountid, receiver);
        } else {
            pick(form, R.id.transfer_receiver_accountid, receiver);
        }
    }

    /** Pays 300 kr. to another bank, choosing instant clearing when the bank asks; returns the signing dialog. */
    private Dialog payToAnotherBank(final TransferActivityNoWizard form) throws Exception {
        // The all-digit receiver makes this a payment to an account at another bank.
        fill(form, "30000", "Husleje", "30001234567");
        shadowOf(form).clickMenuItem(R.id.action_pay);
        // Either the bank asks how to clear, which starts a question activity, or it sends the SMS
        // code for signing at once. The wait ends on whichever comes first.
        await(() -> shadowOf(form).peekNextStartedActivity() != null || server.getBank().lastSmsCode != null);
        if (shadowOf(form).peekNextStartedActivity() != null) {
            final android.content.Intent question = shadowOf(form).getNextStartedActivity();
            final Activity clearing = Screens.open(question);
            final String express = clearing.getString(R.string.transfer_straksclearing_title);
            Screens.await(clearing, express);
            Screens.click(clearing, express);
            clearing.findViewById(R.id.clearing_question_ok_button).performClick();
            // Hands the chosen clearing back to the form as the question activity's result, after
            // which signing follows.
            shadowOf(form).receiveResult(question, shadowOf(clearing).getResultCode(), shadowOf(clearing).getResultIntent());
        }
        final Dialog sign = Screens.awaitDialog("Sign");
        // The PIN field is enabled only once the dialog is ready for input.
        Screens.await(() -> sign.findViewById(dk.daldelia.android.R.id.otpPin).isEnabled());
        return sign;
    }

    /** Types the PIN and the SMS code the bank sent into the signing dialog and signs. */
    private void sign(final Dialog sign, final String pin) {
        ((EditText) sign.findViewById(dk.daldelia.android.R.id.otpPin)).setText(pin);
        ((EditText) sign.findViewById(dk.daldelia.android.R.id.otpSms)).setText(server.getBank().lastSmsCode);
        Screens.confirm(sign);
    }

    @Test
    public void payNowMovesTheMoneyBetweenOwnAccounts() throws Exception {
        final TransferActivityNoWizard form = openForm();
        fill(form, "12500", "Til ferie", "Opsparing");

        shadowOf(form).clickMenuItem(R.id.action_pay);
        // The form reports a finished payment with a toast. Its appearance marks the point where
        // the bank's data can be read.
        await(() -> ShadowToast.getLatestToast() != null);

        // The app shows the bank's own status message when it sends one.
        assertEquals("The transfer has been made", ShadowToast.getTextOfLatestToast());
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        final Bank.Movement out = agreement.account(SALARY).movements.get(0);
        final Bank.Movement in = agreement.account(SAVINGS).movements.get(0);
        // The amount was typed as 12500 øre. It leaves salary as -12_500 and lands on savings as
        // +12_500, taking savings to 5_012_500.
        assertEquals(-12_500, out.amount);
        assertEquals("Til ferie", out.text);
        assertEquals(12_500, in.amount);
        assertEquals(5_012_500, agreement.account(SAVINGS).balance);
    }

    @Test
    public void aTransferPutInTheOutboxShowsInTheOutbox() throws Exception {
        final TransferActivityNoWizard form = openForm();
        fill(form, "7000", "Til bil", "Opsparing");

        shadowOf(form).clickMenuItem(R.id.action_outbox);
        await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(form.getString(R.string.transfer_toOutbox_label), ShadowToast.getTextOfLatestToast());
        // The outbox already holds one transfer ("Elregning"), so a size of 2 means exactly this
        // one was added.
        assertEquals(2, server.getBank().customers.get("10000001").agreements.get(0).outbox.size());
        // The outbox screen must list both the new entry and the existing one.
        final Activity outbox = Screens.open(OutboxActivity.getLauncherIntent(form));
        assertTrue(Screens.await(outbox, "Til bil", "Elregning").containsAll(java.util.Arrays.asList("Til bil", "Elregning")));
    }

    @Test
    public void aTransferToAnotherBankIsSignedAfterAWrongPinAndAnsweredByItsClearing() throws Exception {
        final TransferActivityNoWizard form = openForm();
        final Dialog sign = payToAnotherBank(form);

        // A wrong PIN leaves two attempts. The dialog stays open and the user stays logged in for
        // the retry with the right PIN.
        sign(sign, "4321");
        // The bank's message shows, and the signing dialog stays open for another try.
        Screens.confirm(Screens.awaitDialog("The PIN is wrong. 2 attempts left."));
        assertTrue(sign.isShowing() && MobilebankApplication.isLoggedIn());
        sign(sign, "1234");

        final Bank.Account salary = server.getBank().customers.get("10000001").agreements.get(0).account(SALARY);
        // The newest movement sits at index 0, so this waits for the 300 kr. payment to be the
        // latest on salary.
        Screens.await(() -> !salary.movements.isEmpty() && salary.movements.get(0).amount == -30_000);
        assertEquals("Husleje", salary.movements.get(0).text);
        // The final toast depends on whether today is a banking day, which is why the assertion
        // below branches on Bank.isBankingDay.
        await(() -> ShadowToast.getLatestToast() != null);
        // On a banking day the bank asks for the clearing, and the instant transfer is answered by the app itself.
        assertTrue(ShadowToast.getTextOfLatestToast(), Bank.isBankingDay(java.time.LocalDate.now())
                ? ShadowToast.getTextOfLatestToast().equals(form.getString(R.string.transfer_straksclearing_success_label))
                : ShadowToast.getTextOfLatestToast().startsWith("The transfer has been made; the money reaches the receiver on "));
    }

    @Test
    public void theLastWrongPinLocksThePinAndLogsOut() throws Exception {
        final TransferActivityNoWizard form = openForm();
        final Dialog sign = payToAnotherBank(form);
        // Three wrong PINs in a row: the messages count down from two attempts to one, and the
        // third wrong PIN logs the user out.
        sign(sign, "4321");
        Screens.confirm(Screens.awaitDialog("The PIN is wrong. 2 attempts left."));
        sign(sign, "4321");
        Screens.confirm(Screens.awaitDialog("The PIN is wrong. 1 attempt left."));
        sign(sign, "4321");

        await(() -> !MobilebankApplication.isLoggedIn());
        assertFalse(MobilebankApplication.isLoggedIn());
        // The lockout is reported by the log-out toast, not by a dialog.
        assertEquals(form.getString(dk.daldelia.android.R.string.sign_userpinlockout_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theReceiverIsSavedAsANamedCreditorWithTheTransfer() throws Exception {
        final TransferActivityNoWizard form = openForm();
        fill(form, "10000", "Opsparing", "Opsparing");

        // Saves the receiver with the payment. The name dialog must close before paying, so that
        // the save goes out with the payment.
        form.findViewById(R.id.payment_use_creditor).performClick();
        final Dialog name = Screens.awaitDialog(form.getString(R.string.payment_savePayment_title));
        ((EditText) name.findViewById(dk.daldelia.android.sharedpayment.R.id.creditors)).setText("Min opsparing");
        Screens.confirm(name);
        Screens.await(() -> !name.isShowing());
        shadowOf(form).clickMenuItem(R.id.action_pay);

        final java.util.List<Bank.Creditor> creditors = server.getBank().customers.get("10000001").agreements.get(0).creditors;
        // The customer starts with one creditor, so a size of 2 means the new one was stored,
        // appended after the existing one.
        Screens.await(() -> creditors.size() == 2);
        assertEquals("Min opsparing", creditors.get(1).name);
        final Bank.CreditorEntry saved = creditors.get(1).entries.get(0);
        // The stored entry keeps the receiving account, the paying account and the amount in øre.
        // Joining them gives one comparison with a readable failure message.
        assertEquals(SAVINGS + " " + SALARY + " 10000", saved.accountId + " " + saved.debtorId + " " + saved.amount);
    }

    @Test
    public void aSavedCreditorFillsTheReceiverTheSenderAndTheAmount() throws Exception {
        final TransferActivityNoWizard form = openForm();
        // The saved-creditor menu item only becomes visible after the form has loaded, so clicking
        // it earlier would find nothing.
        await(() -> shadowOf(form).getOptionsMenu() != null
                && shadowOf(form).getOptionsMenu().findItem(R.id.action_payment_creditor).isVisible());

        shadowOf(form).clickMenuItem(R.id.action_payment_creditor);
        final android.content.Intent pick = shadowOf(form).getNextStartedActivity();
        final Activity creditors = Screens.open(pick);
        Screens.await(creditors, "Udlejer (Husleje)");
        Screens.click(creditors, "Udlejer (Husleje)");
        // Hands the chosen creditor back to the form as the started activity's result.
        shadowOf(form).receiveResult(pick, shadowOf(creditors).getResultCode(), shadowOf(creditors).getResultIntent());

        // Selecting the creditor fills the sender, its balance, the receiver's registration and
        // account number, the bank name and the text.
        final java.util.List<String> shown = java.util.Arrays.asList("Lønkonto", "9,500.00", "3000", "0001234567", "Vestjysk Andelskasse", "Husleje");
        final java.util.List<String> texts = Screens.await(form, shown.toArray(new String[0]));
        assertTrue(texts.toString(), texts.containsAll(shown));
    }

    @Test
    public void theFormMarksATooSmallAmountAndTheSameAccountAndSendsNothing() throws Exception {
        final TransferActivityNoWizard form = openForm();
        // An empty amount types nothing. The receiver 4711100011 is the salary account itself, so
        // both checks fail at once.
        fill(form, "", "Ingenting", "4711100011");
        // The salary movement count is taken before paying, so that it can be shown unchanged
        // afterwards.
        final int movements = server.getBank().customers.get("10000001").agreements.get(0).account(SALARY).movements.size();

        shadowOf(form).clickMenuItem(R.id.action_pay);
        // Validation runs on the main thread, so a single idle is enough to show the field errors.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(R.string.transfer_amountTooSmall_error),
                String.valueOf(((EditText) form.findViewById(R.id.transfer_amount)).getError()));
        assertEquals(form.getString(R.string.transfer_sameAccount_error),
                String.valueOf(((EditText) form.findViewById(R.id.transfer_receiver_accountid)).getError()));
        // Nothing was sent: the salary account has the same number of movements as before.
        assertEquals(movements, server.getBank().customers.get("10000001").agreements.get(0).account(SALARY).movements.size());
    }

    @Test
    public void anEqualTransferTheSameDayIsMadeOnlyWhenConfirmedAsADuplicate() throws Exception {
        final TransferActivityNoWizard form = openForm();
        final Bank.Account salary = server.getBank().customers.get("10000001").agreements.get(0).account(SALARY);
        fill(form, "12500", "Til ferie", "Opsparing");
        shadowOf(form).clickMenuItem(R.id.action_pay);
        // After a successful payment the form is cleared for the next one, so it is filled again
        // below.
        await(() -> ShadowToast.getLatestToast() != null); // the form is reset for the next
        fill(form, "12500", "Til ferie", "Opsparing");
        shadowOf(form).clickMenuItem(R.id.action_pay);

        // The same amount, text and receiver on the same day triggers the duplicate warning. The
        // second payment goes through only after it is confirmed.
        Screens.confirm(Screens.awaitDialog(form.getString(R.string.transfer_duplicateConfirmationNeeded_warning_title)));
        // Both entries are -12_500, one for each confirmed payment.
        Screens.await(() -> salary.movements.get(1).amount == -12_500);
        assertEquals(-12_500, salary.movements.get(0).amount);
    }

    @Test
    public void aReceiverNameAlreadyInUseIsRefused() throws Exception {
        final TransferActivityNoWizard form = openForm();
        fill(form, "10000", "Opsparing", "Opsparing");

        form.findViewById(R.id.payment_use_creditor).performClick();
        final Dialog name = Screens.awaitDialog(form.getString(R.string.payment_savePayment_title));
        final EditText field = name.findViewById(dk.daldelia.android.sharedpayment.R.id.creditors);
        // "udlejer" differs from the stored "Udlejer" only in case, yet it is refused, so the name
        // check ignores case.
        field.setText("udlejer");
        Screens.confirm(name);
        Screens.await(() -> field.getError() != null);
        assertEquals(form.getString(R.string.creditors_save_nameexists_error), field.getError().toString());
        // The name dialog stays open with the error, so the user can choose another name.
        assertTrue(name.isShowing());
    }

    @Test
    public void theNextTransferRebuiltAfterTheSystemDroppedTheFormPaysWhatWasFilledIn() throws Exception {
        final Activity dashboard = PaymentWidgetTest.dashboardShowing(R.id.buttonTransfer);
        dashboard.findViewById(R.id.buttonTransfer).performClick();
        final android.content.Intent intent = shadowOf(dashboard).getNextStartedActivity();
        final org.robolectric.android.controller.ActivityController<TransferActivityNoWizard> controller =
                Robolectric.buildActivity(TransferActivityNoWizard.class, intent).setup();
        // The first payment clears the form. The second fill, for 70.00, is what the saved state
        // must carry.
        fill(controller.get(), "12500", "Til ferie", "Opsparing");
        // Cleared after the form is built and before the first payment, so the wait below ends on
        // the payment's toast.
        ShadowToast.reset(); // the log-in's
        shadowOf(controller.get()).clickMenuItem(R.id.action_pay);
        await(() -> ShadowToast.getLatestToast() != null); // the form is reset for the next
        fill(controller.get(), "7000", "Til bil", "Opsparing");

        // The user leaves the app; the system drops the screen in the background and rebuilds it on return.
        final android.os.Bundle saved = new android.os.Bundle();
        // Saves state before destroying the form, as the system does when it drops a screen in the
        // background.
        controller.pause().saveInstanceState(saved).stop().destroy();
        // Rebuilt from the same intent and the saved bundle. Paying straight away must use the
        // restored fields.
        final TransferActivityNoWizard form = Robolectric.buildActivity(TransferActivityNoWizard.class, intent).setup(saved).get();
        ShadowToast.reset();
        shadowOf(form).clickMenuItem(R.id.action_pay);
        await(() -> ShadowToast.getLatestToast() != null);
        final Bank.Movement out = server.getBank().customers.get("10000001").agreements.get(0).account(SALARY).movements.get(0);
        // The newest salary movement must be the 7000 øre "Til bil" payment filled in before the
        // rebuild. It is compared as one joined string.
        assertEquals(-7_000 + " Til bil", out.amount + " " + out.text);
    }
}
