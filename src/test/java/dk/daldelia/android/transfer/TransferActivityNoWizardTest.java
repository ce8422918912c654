package dk.daldelia.android.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Assume;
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
import dk.daldelia.android.sharedpayment.outbox.OutboxActivity;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.model.miscellanious.BankDaysResponse;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.android.sharedpayment.SharedPaymentConfigurationProvider;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/** The single transfer form as the dashboard's transfer button opens it, for a logged-in customer. */
@RunWith(RobolectricTestRunner.class)
public class TransferActivityNoWizardTest {

    private static final String SALARY = "4711.100011";
    private static final String SAVINGS = "4711.100029";

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Loads the accounts and the bank days, as the dashboard and the log-in screen do before the user gets here. */
    public static void loadAccountsAndBankDays(final android.app.Activity activity) throws InterruptedException {
        AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>((dk.daldelia.android.AbstractTaskActivity) activity) {
            @Override
            public void success(final AccountsResponse result) {
            }
        });
        final boolean[] bankDays = {false};
        BankDayService.initBankDaysHandler(new AbstractResponseListener<BankDaysResponse>((dk.daldelia.android.AbstractTaskActivity) activity) {
            @Override
            public void success(final BankDaysResponse result) {
                bankDays[0] = true;
            }
        });
        await(() -> bankDays[0] && AccountService.getAccountById(SALARY) != null);
    }

    /** Logs Jens Hansen in and opens the transfer form the dashboard's transfer button opens. */
    static TransferActivityNoWizard openForm() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final TransferActivityNoWizard activity = Robolectric.buildActivity(TransferActivityNoWizard.class,
                SharedPaymentConfigurationProvider.getSharedPaymentConfiguration()
                        .getTransferIntent(MobilebankApplication.getMobilbankApplication())).setup().get();
        loadAccountsAndBankDays(activity);
        return activity;
    }

    /** Fills the form as the field editors hand their values back: from, amount, today's date, text, receiver. */
    static AbstractTransferFragmentNoWizard fill(final TransferActivityNoWizard activity, final long amount,
                                                 final String text, final String receiver) {
        AbstractTransferFragmentNoWizard form = null;
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            form = fragment instanceof AbstractTransferFragmentNoWizard ? (AbstractTransferFragmentNoWizard) fragment : form;
        }
        activity.onFromAccountSelected(AccountService.getAccountById(SALARY));
        activity.onAmountSet(amount, true);
        activity.findViewById(R.id.transfer_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final LocalDate today = LocalDate.now();
        form.onDateSet((DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag(
                AbstractTransferFragmentNoWizard.class.getName() + ".DATE_TAG"), today.getYear(), today.getMonthOfYear() - 1,
                today.getDayOfMonth());
        ((EditText) activity.findViewById(R.id.transfer_sender_msg)).setText(text);
        activity.onToAccountSelected(receiver, null);
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    @Test
    public void payNowMovesTheMoneyBetweenOwnAccounts() throws Exception {
        final TransferActivityNoWizard activity = openForm();
        fill(activity, 12_500, "Til ferie", SAVINGS);

        shadowOf(activity).clickMenuItem(R.id.action_pay);
        await(() -> ShadowToast.getLatestToast() != null);

        // The app shows the bank's own status message when it sends one.
        assertEquals("The transfer has been made", ShadowToast.getTextOfLatestToast());
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        final Bank.Movement out = agreement.account(SALARY).movements.get(0);
        final Bank.Movement in = agreement.account(SAVINGS).movements.get(0);
        assertEquals(-12_500, out.amount);
        assertEquals("Til ferie", out.text);
        assertEquals(12_500, in.amount);
        assertEquals(5_012_500, agreement.account(SAVINGS).balance);
    }

    @Test
    public void aTransferPutInTheOutboxShowsInTheOutbox() throws Exception {
        final TransferActivityNoWizard activity = openForm();
        fill(activity, 7_000, "Til bil", SAVINGS);

        shadowOf(activity).clickMenuItem(R.id.action_outbox);
        await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.transfer_toOutbox_label), ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.getBank().customers.get("10000001").agreements.get(0).outbox.size());
        final OutboxActivity outbox = Robolectric.buildActivity(OutboxActivity.class,
                OutboxActivity.getLauncherIntent(activity)).setup().get();
        await(() -> AppStartTest.texts(outbox).contains("Til bil"));
        System.out.println(AppStartTest.texts(outbox));
        assertTrue(AppStartTest.texts(outbox).containsAll(java.util.Arrays.asList("Til bil", "Elregning")));
    }

    @Test
    public void payingAnotherBankTodayAsksForTheClearingSpeedAndGoesOnWithTheChoice() throws Exception {
        Assume.assumeTrue(Bank.isBankingDay(java.time.LocalDate.now()));
        final TransferActivityNoWizard activity = openForm();
        fill(activity, 30_000, "Husleje", "30001234567");

        shadowOf(activity).clickMenuItem(R.id.action_pay);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        final android.content.Intent question = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClearingQuestionActivity.class.getName(), question.getComponent().getClassName());
        final ClearingQuestionActivity clearing = Robolectric.buildActivity(ClearingQuestionActivity.class, question)
                .setup().get();
        final String express = clearing.getString(R.string.transfer_straksclearing_title);
        assertTrue(Screens.await(clearing, express).contains(clearing.getString(R.string.transfer_dayclearing_standard_title)));
        Screens.click(clearing, express);
        clearing.findViewById(R.id.clearing_question_ok_button).performClick();
        shadowOf(activity).receiveResult(question, shadowOf(clearing).getResultCode(), shadowOf(clearing).getResultIntent());

        // The transfer goes on with the chosen speed: it leaves the agreement, so it is signed.
        final android.app.Dialog sign = Screens.awaitDialog("Sign");
        Screens.await(() -> server.getBank().lastSmsCode != null);
        ((EditText) sign.findViewById(dk.daldelia.android.R.id.otpPin)).setText("1234");
        ((EditText) sign.findViewById(dk.daldelia.android.R.id.otpSms)).setText(server.getBank().lastSmsCode);
        Screens.confirm(sign);
        final Bank.Account salary = server.getBank().customers.get("10000001").agreements.get(0).account(SALARY);
        Screens.await(() -> !salary.movements.isEmpty() && salary.movements.get(0).amount == -30_000);
        assertEquals("Husleje", salary.movements.get(0).text);
    }

    @Test
    public void theReceiverIsSavedAsANamedCreditor() throws Exception {
        final TransferActivityNoWizard activity = openForm();
        fill(activity, 10_000, "Opsparing", SAVINGS);

        activity.findViewById(R.id.payment_use_creditor).performClick();
        final android.app.Dialog name = Screens.awaitDialog(activity.getString(R.string.payment_savePayment_title));
        ((EditText) name.findViewById(dk.daldelia.android.sharedpayment.R.id.creditors)).setText("Min opsparing");
        Screens.confirm(name);
        Screens.await(() -> !name.isShowing());
        shadowOf(activity).clickMenuItem(R.id.action_pay);

        final java.util.List<Bank.Creditor> creditors = server.getBank().customers.get("10000001").agreements.get(0).creditors;
        Screens.await(() -> creditors.size() == 2);
        assertEquals("Min opsparing", creditors.get(1).name);
        assertEquals(SAVINGS, creditors.get(1).entries.get(0).accountId);
    }

    @Test
    public void aSavedCreditorFillsTheReceiver() throws Exception {
        final TransferActivityNoWizard activity = openForm();
        await(() -> shadowOf(activity).getOptionsMenu() != null
                && shadowOf(activity).getOptionsMenu().findItem(R.id.action_payment_creditor).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_payment_creditor);
        final android.content.Intent pick = shadowOf(activity).getNextStartedActivity();
        final android.app.Activity creditors = Screens.open(pick);
        Screens.await(creditors, "Udlejer (Husleje)");
        Screens.click(creditors, "Udlejer (Husleje)");
        shadowOf(activity).receiveResult(pick, shadowOf(creditors).getResultCode(), shadowOf(creditors).getResultIntent());

        final java.util.List<String> texts = Screens.await(activity, "3000", "0001234567", "Vestjysk Andelskasse", "Husleje");
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("3000", "0001234567", "Vestjysk Andelskasse", "Husleje")));
    }

    @Test
    public void theFormMarksATooSmallAmountAndTheSameAccountAndSendsNothing() throws Exception {
        final TransferActivityNoWizard activity = openForm();
        fill(activity, 0, "Ingenting", SALARY);
        final int movements = server.getBank().customers.get("10000001").agreements.get(0).account(SALARY).movements.size();

        shadowOf(activity).clickMenuItem(R.id.action_pay);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.transfer_amountTooSmall_error),
                String.valueOf(((EditText) activity.findViewById(R.id.transfer_amount)).getError()));
        assertEquals(activity.getString(R.string.transfer_sameAccount_error),
                String.valueOf(((EditText) activity.findViewById(R.id.transfer_receiver_accountid)).getError()));
        assertEquals(movements, server.getBank().customers.get("10000001").agreements.get(0).account(SALARY).movements.size());
    }

    @Test
    public void anEqualTransferTheSameDayIsMadeOnlyWhenConfirmedAsADuplicate() throws Exception {
        final TransferActivityNoWizard activity = openForm();
        final Bank.Account salary = server.getBank().customers.get("10000001").agreements.get(0).account(SALARY);
        fill(activity, 12_500, "Til ferie", SAVINGS);
        shadowOf(activity).clickMenuItem(R.id.action_pay);
        Screens.await(() -> salary.movements.get(0).amount == -12_500);
        // The made transfer emptied the account cache; the from-account list loads it again.
        loadAccountsAndBankDays(activity);
        fill(activity, 12_500, "Til ferie", SAVINGS);
        shadowOf(activity).clickMenuItem(R.id.action_pay);

        Screens.confirm(Screens.awaitDialog(activity.getString(R.string.transfer_duplicateConfirmationNeeded_warning_title)));
        Screens.await(() -> salary.movements.get(1).amount == -12_500);
        assertEquals(-12_500, salary.movements.get(0).amount);
    }

    @Test
    public void aReceiverNameAlreadyInUseIsRefused() throws Exception {
        final TransferActivityNoWizard activity = openForm();
        fill(activity, 10_000, "Opsparing", SAVINGS);

        activity.findViewById(R.id.payment_use_creditor).performClick();
        final android.app.Dialog name = Screens.awaitDialog(activity.getString(R.string.payment_savePayment_title));
        final EditText field = name.findViewById(dk.daldelia.android.sharedpayment.R.id.creditors);
        field.setText("udlejer");
        Screens.confirm(name);
        Screens.await(() -> field.getError() != null);
        assertEquals(activity.getString(R.string.creditors_save_nameexists_error), field.getError().toString());
        assertTrue(name.isShowing());
    }
}
