/*
 * Edits the e-invoice agreement's email address from its details sheet and saves it without a
 * signing step, reusing the helpers of PaymentAgreementListTest and RegularTransferFormTest.
 */
package dk.daldelia.android.paymentagreement.einvoice;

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

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.paymentagreement.PaymentAgreementListTest;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormTest;
import dk.daldelia.mobilebank.AppStartTest;

/** The e-invoice agreement's contact details changed from the payment agreements overview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class EinvoiceFormTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void changesTheEmailAddress() throws Exception {
        final Activity list = PaymentAgreementListTest.openOverview();
        PaymentAgreementListTest.tap(PaymentAgreementListTest.openDetails(list, "e-Faktura", "Telefonselskabet A/S"), "Edit");
        final Activity form = Screens.open(shadowOf(list).getNextStartedActivity());
        // The form opens prefilled with the agreement's current details, including the old email
        // address.
        Screens.await(form, "12345678", "jens@example.com");
        form.findViewById(R.id.einvoice_email).performClick();
        // Tapping the field opens a text editor, which is filled in once it exists.
        Screens.await(() -> form.findViewById(R.id.text) != null);
        ((EditText) form.findViewById(R.id.text)).setText("jens.hansen@example.com");
        form.findViewById(dk.daldelia.android.R.id.primary).performClick();
        Screens.await(form, "jens.hansen@example.com");

        // The empty callback is the signing step, and this change needs none.
        RegularTransferFormTest.save(list, form, () -> { });
        // Reopening the details sheet shows the new address, so the change was saved.
        assertTrue(PaymentAgreementListTest.texts(PaymentAgreementListTest.openDetails(list, "e-Faktura", "Telefonselskabet A/S"))
                .contains("jens.hansen@example.com"));
    }
}
