/*
 * Drives the regular transfer form from the payment agreements overview under Robolectric and
 * checks the outcome both on screen and in the bank that the server rule provides. The static
 * helpers are the building blocks. type presses digit keys on the numeric keyboard. chooseMonthly
 * walks the frequency-and-dates editor, including its date picker. save triggers the form's save
 * action, runs an optional signing step and hands the finished form's result back to the overview.
 * Each test opens the form, fills sender, dates, amount and receiver in that order, saves, and
 * then reads the overview or the details dialog to see the stored agreement.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.Arrays;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.paymentagreement.PaymentAgreementListTest;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.formfragments.FrequencyFormInputFragment;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/** Regular transfers made and changed from the payment agreements overview: to an own account and to another bank. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class RegularTransferFormTest {

    /**
     * Maps a digit to its key by position: type indexes this array with digit - '0', so '7' picks
     * R.id.seven. A character other than 0-9 falls outside the ten entries and throws.
     */
    private static final int[] DIGITS = {dk.daldelia.android.R.id.zero, dk.daldelia.android.R.id.one, dk.daldelia.android.R.id.two,
            dk.daldelia.android.R.id.three, dk.daldelia.android.R.id.four, dk.daldelia.android.R.id.five,
            dk.daldelia.android.R.id.six, dk.daldelia.android.R.id.seven, dk.daldelia.android.R.id.eight,
            dk.daldelia.android.R.id.nine};

    /**
     * Gives each test its own bank. The signed test reaches it through server.getBank() to
     * complete the signing.
     */
    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Ends the app process after every test so that log-in and cached data do not carry over
        // into the next one.
        AppStartTest.endProcess();
    }

    /** Types the digits on the shown numeric keyboard and taps its primary key. */
    public static void type(final Activity form, final String digits) throws InterruptedException {
        // Drains pending main-looper work first, so that a keyboard opened by the preceding click
        // is attached before it is searched for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Screens.await(() -> form.findViewById(dk.daldelia.android.R.id.primary) != null);
        for (char digit : digits.toCharArray()) {
            // Each click adds one digit. Amounts are typed in øre, so "75000" becomes 750.00 DKK
            // in the overview.
            form.findViewById(DIGITS[digit - '0']).performClick();
        }
        // The primary key closes the keyboard and commits the digits, so the field only takes the
        // value after this click.
        form.findViewById(dk.daldelia.android.R.id.primary).performClick();
    }

    /** Chooses monthly and the first banking day the date picker offers from the day after tomorrow. */
    private static void chooseMonthly(final FragmentActivity form) throws InterruptedException {
        // Opens the frequency-and-dates editor. The await after it ensures the editor's views
        // exist before they are clicked.
        form.findViewById(R.id.reqularTransfer_frequencyAndDates).performClick();
        Screens.await(() -> form.findViewById(R.id.reqularTransfer_frequency) != null);
        form.findViewById(R.id.reqularTransfer_frequency).performClick();
        // Confirms the frequency dialog without moving its picker, so the value it shows first is
        // the one taken. The tests expect that value to read as monthly ("Hver måned").
        Screens.confirm(Screens.awaitDialog("OK"));
        form.findViewById(R.id.reqularTransfer_nextPayment).performClick();
        // A one-element array, because the lambda below may only capture effectively final
        // variables. The loop keeps the last DatePickerDialog among the fragments.
        final DatePickerDialog[] picker = new DatePickerDialog[1];
        Screens.await(() -> {
            for (Fragment fragment : form.getSupportFragmentManager().getFragments()) {
                picker[0] = fragment instanceof DatePickerDialog ? (DatePickerDialog) fragment : picker[0];
            }
            return picker[0] != null;
        });
        // Starts two days out and moves forward one day at a time until the day is both a banking
        // day and allowed by the picker.
        LocalDate day = LocalDate.now().plusDays(2);
        // The picker takes zero-based months while LocalDate is one-based, hence the minus one
        // here and in the call below. A day in March passes 2.
        while (!Bank.isBankingDay(day) || picker[0].isOutOfRange(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth())) {
            day = day.plusDays(1);
        }
        picker[0].onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // Selecting the day only changes the picker. This call hands the chosen date to the form's
        // listener before the dialog is dismissed.
        picker[0].notifyOnDateListener();
        picker[0].dismiss();
        // OK sits in the bottom toolbar of the FrequencyFormInputFragment, so the fragment is
        // found among the activity's fragments to press it.
        for (Fragment fragment : form.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FrequencyFormInputFragment) {
                ((Toolbar) fragment.getView().findViewById(R.id.bottomToolbar)).getMenu().performIdentifierAction(R.id.action_ok, 0);
            }
        }
        // Waits until the editor's frequency view is gone, so callers continue on the main form
        // rather than on the closed editor.
        Screens.await(() -> form.findViewById(R.id.reqularTransfer_frequency) == null);
    }

    /** Saves the form and hands its result back to the overview, as the system does when it finishes. */
    public static void save(final Activity list, final Activity form, final Runnable sign) throws InterruptedException {
        // Save is asserted to be enabled first, so a form left incomplete fails here instead of
        // silently doing nothing.
        final Toolbar toolbar = (Toolbar) form.findViewById(R.id.bottomToolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_save).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        // Runs between the save action and the wait for finishing. The signed transfer completes
        // its signing here. Other tests pass an empty Runnable.
        sign.run();
        Screens.await(form::isFinishing);
        // Delivers the form's result code and intent to the overview as its activity result, keyed
        // by the intent the form was started with. Under Robolectric this has to be done by hand.
        shadowOf(list).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    @Test
    public void createsAMonthlyTransferToAnOwnAccount() throws Exception {
        // The overview already holds one regular transfer, so a count of "2" below proves the new
        // one was added.
        final Activity list = PaymentAgreementListTest.openOverview();
        final FragmentActivity form = (FragmentActivity) Screens.click(list, "New regular transfer");
        form.findViewById(R.id.reqularTransfer_sender_accountid).performClick();
        Screens.await(form, "Lønkonto", "Opsparing");
        Screens.click(form, "Lønkonto");
        chooseMonthly(form);
        form.findViewById(R.id.reqularTransfer_amount).performClick();
        // 75000 øre is the 750.00 DKK that the details dialog is searched for.
        type(form, "75000");
        form.findViewById(R.id.reqularTransfer_receiver_accountid).performClick();
        Screens.await(form, "Opsparing");
        Screens.click(form, "Opsparing");
        // Checks that both the chosen frequency and the chosen receiver are reflected on the form
        // before saving.
        Screens.await(form, "Hver måned", "Opsparing");

        save(list, form, () -> { });
        Screens.await(() -> "2".equals(PaymentAgreementListTest.count(list, "Faste overførsler")));
        Screens.click(list, "Faste overførsler");
        // The details dialog is found by its "amount, frequency" line and must also name the
        // receiving account.
        assertTrue(PaymentAgreementListTest.texts(PaymentAgreementListTest.awaitDialog("750.00 DKK, hver måned"))
                .contains("Opsparing"));
    }

    @Test
    public void theMonthPickedAfterTurningThePhoneIsSet() throws Exception {
        final FragmentActivity form = (FragmentActivity) Screens.click(PaymentAgreementListTest.openOverview(), "New regular transfer");
        form.findViewById(R.id.reqularTransfer_frequencyAndDates).performClick();
        Screens.await(() -> form.findViewById(R.id.reqularTransfer_frequency) != null);
        form.findViewById(R.id.reqularTransfer_frequency).performClick();
        final Dialog frequencies = Screens.awaitDialog("Choose frequency");
        final NumberPicker picker = frequencies.findViewById(R.id.frequencyPicker);
        // Picks the entry by its index among the displayed values, so the test does not depend on
        // where that frequency sits in the list.
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf("Sidste bankdag i måneden"));
        Screens.confirm(frequencies);
        // Keeps a reference to the frequency fragment, whose next-payment field is read after the
        // activity is recreated.
        Fragment dates = null;
        for (Fragment fragment : form.getSupportFragmentManager().getFragments()) {
            dates = fragment instanceof FrequencyFormInputFragment ? fragment : dates;
        }
        form.findViewById(R.id.reqularTransfer_nextPayment).performClick();
        // With this frequency the next payment is chosen in a "Month" dialog instead of a date
        // picker.
        Screens.awaitDialog("Month");

        // Recreating the activity is how a rotation is simulated. The month dialog must come back
        // and still be able to set the field when confirmed.
        form.recreate();
        Screens.confirm(Screens.awaitDialog("Month"));
        final String month = String.valueOf(((TextView) dates.getView().findViewById(R.id.reqularTransfer_nextPayment)).getText());
        // The field must show a month as two digits, a dash and four digits. The text is passed as
        // the message, so a failure shows it.
        assertTrue(month, month.matches("\\d\\d-\\d{4}"));
    }

    @Test
    public void changesTheAmountOfATransfer() throws Exception {
        final Activity list = PaymentAgreementListTest.openOverview();
        // Opens the existing transfer's details and taps Edit. The edit intent is taken from the
        // overview's started activities and opened as the form.
        PaymentAgreementListTest.tap(PaymentAgreementListTest.openDetails(list, "Faste overførsler", "Opsparing"), "Edit");
        final Intent edit = shadowOf(list).getNextStartedActivity();
        final Activity form = Screens.open(edit);
        // The form must come up prefilled with the stored sender, receiver and amount before
        // anything is changed.
        Screens.await(form, "Lønkonto", "Opsparing", "1,500.00");
        form.findViewById(R.id.reqularTransfer_amount).performClick();
        Screens.await(() -> form.findViewById(dk.daldelia.android.R.id.delete) != null);
        // A long press on delete clears the shown amount, so that the typed 200000 becomes
        // 2,000.00 rather than adding to 1,500.00.
        form.findViewById(dk.daldelia.android.R.id.delete).performLongClick();
        type(form, "200000");

        save(list, form, () -> { });
        final Dialog details = PaymentAgreementListTest.openDetails(list, "Faste overførsler", "Opsparing");
        assertTrue(PaymentAgreementListTest.texts(details).containsAll(Arrays.asList("2,000.00 DKK", "Hver måned")));
    }

    @Test
    public void createsASignedTransferToAnotherBanksAccount() throws Exception {
        final Activity list = PaymentAgreementListTest.openOverview();
        final FragmentActivity form = (FragmentActivity) Screens.click(list, "New regular transfer");
        form.findViewById(R.id.reqularTransfer_sender_accountid).performClick();
        Screens.await(form, "Lønkonto", "Opsparing");
        Screens.click(form, "Lønkonto");
        chooseMonthly(form);
        form.findViewById(R.id.reqularTransfer_amount).performClick();
        // 30000 øre is the 300.00 DKK the details are checked for.
        type(form, "30000");
        form.findViewById(R.id.reqularTransfer_receiver_accountid).performClick();
        // The receiver is typed as digits on the keyboard rather than picked from own accounts,
        // which makes this a transfer to another bank that needs signing.
        type(form, "15510003456789");

        save(list, form, () -> {
            try {
                // Runnable cannot throw checked exceptions, so an interrupted signing is rethrown
                // as an AssertionError and fails the test.
                dk.daldelia.android.payment.giro.GiroTest.sign(server.getBank());
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        Screens.await(() -> "2".equals(PaymentAgreementListTest.count(list, "Faste overførsler")));
        // The details are looked up by the receiver as the overview shows it, split into two
        // groups.
        final Dialog details = PaymentAgreementListTest.openDetails(list, "Faste overførsler", "1551 3456789");
        assertTrue(PaymentAgreementListTest.texts(details).containsAll(Arrays.asList("1551.3456789", "300.00 DKK")));
    }
}
