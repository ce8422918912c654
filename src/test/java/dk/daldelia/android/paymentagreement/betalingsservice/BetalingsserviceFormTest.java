/*
 * Tests of the Betalingsservice form opened from the overview. They reuse the helpers of
 * PaymentAgreementListTest, typing and saving through RegularTransferFormTest, and signing through
 * GiroTest.sign against the BankServerRule bank. fillNew fills in the paying account, PBS number,
 * debtor group and customer number as a user would. The checks read the reopened details sheet, or
 * the bank's lastSmsCode when nothing should be signed.
 */
package dk.daldelia.android.paymentagreement.betalingsservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.paymentagreement.PaymentAgreementListTest;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormTest;
import dk.daldelia.mobilebank.AppStartTest;

/** Betalingsservice agreements made and changed from the payment agreements overview, signed with PIN and SMS code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class BetalingsserviceFormTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    /**
     * Opens the account picker, picks the name, and waits until the form itself shows the chosen
     * account.
     */
    private void choosePayingAccount(final Activity form, final String name) throws Exception {
        form.findViewById(R.id.betalingsservice_accountid).performClick();
        Screens.await(form, name);
        Screens.click(form, name);
        Screens.await(form, name);
    }

    /** Opens a new agreement from the overview and fills it in as the user does. */
    private Activity fillNew(final Activity list, final String pbsNumber) throws Exception {
        final Activity form = Screens.click(list, "New Betalingsservice agreement");
        choosePayingAccount(form, "Lønkonto");
        // Each field opens its own input, and RegularTransferFormTest.type enters the digits into
        // it.
        form.findViewById(R.id.betalingsservice_debitor_id).performClick();
        RegularTransferFormTest.type(form, pbsNumber);
        form.findViewById(R.id.betalingsservice_debitor_group).performClick();
        RegularTransferFormTest.type(form, "00001");
        form.findViewById(R.id.betalingsservice_customer_id).performClick();
        // The customer number opens a text editor; it is filled in once it exists and confirmed
        // with the primary button.
        Screens.await(() -> form.findViewById(R.id.text) != null);
        ((EditText) form.findViewById(R.id.text)).setText("55512345");
        form.findViewById(dk.daldelia.android.R.id.primary).performClick();
        // Waits until the form shows all three values before it is returned.
        Screens.await(form, pbsNumber, "00001", "55512345");
        return form;
    }

    @Test
    public void createsAnAgreementWithACreditor() throws Exception {
        final Activity list = PaymentAgreementListTest.openOverview();
        final Activity form = fillNew(list, "04567891");

        RegularTransferFormTest.save(list, form, this::sign);
        // A new agreement raises the Betalingsservice count from 2 to 3.
        Screens.await(() -> "3".equals(PaymentAgreementListTest.count(list, "Betalingsservice")));
        // The customer number is shown padded to 15 digits: "55512345" becomes "000000055512345".
        assertTrue(PaymentAgreementListTest.texts(PaymentAgreementListTest.openDetails(list, "Betalingsservice", "Telefonselskabet A/S"))
                .containsAll(Arrays.asList("4711.100011", "04567891", "000000055512345")));
    }

    @Test
    public void changesThePayingAccount() throws Exception {
        final Activity list = PaymentAgreementListTest.openOverview();
        PaymentAgreementListTest.tap(PaymentAgreementListTest.openDetails(list, "Betalingsservice", "Forsikringsselskabet Tryg A/S"), "Edit");
        // Edit starts the form from the list activity, so that activity's next started intent is
        // the form.
        final Activity form = Screens.open(shadowOf(list).getNextStartedActivity());
        // The form opens prefilled with the current paying account and PBS number.
        Screens.await(form, "Lønkonto", "03456789");
        choosePayingAccount(form, "Opsparing");

        RegularTransferFormTest.save(list, form, this::sign);
        // The details now show Opsparing's account number.
        assertTrue(PaymentAgreementListTest.texts(PaymentAgreementListTest.openDetails(list, "Betalingsservice", "Forsikringsselskabet Tryg A/S"))
                .contains("4711.100029"));
    }

    @Test
    public void anUnknownPbsNumberShowsTheBanksAnswerAndCreatesNothing() throws Exception {
        final Activity list = PaymentAgreementListTest.openOverview();
        final Activity form = fillNew(list, "09999999");
        ((androidx.appcompat.widget.Toolbar) form.findViewById(R.id.bottomToolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);

        Screens.awaitDialog("No creditor collects with PBS number 09999999");
        assertFalse(form.isFinishing());
        // A null lastSmsCode shows that the bank never started a signing.
        assertNull(server.getBank().lastSmsCode);
    }

    /**
     * Wraps GiroTest.sign's checked InterruptedException in an AssertionError so that it fits the
     * no-argument callback that save takes.
     */
    private void sign() {
        try {
            dk.daldelia.android.payment.giro.GiroTest.sign(server.getBank());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
