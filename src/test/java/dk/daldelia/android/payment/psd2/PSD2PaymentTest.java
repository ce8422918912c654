package dk.daldelia.android.payment.psd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.CoreConfigurationProvider;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/** A third-party provider's payment, opened from its push deep link, is approved with PIN and SMS code. */
@RunWith(RobolectricTestRunner.class)
public class PSD2PaymentTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void approvesThePaymentOfTheDeepLink() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        final long balance = agreement.accounts.get(0).balance;
        final Activity screen = Screens.open(CoreConfigurationProvider.getCoreConfiguration().getPSD2SigningIntent(
                MobilebankApplication.getMobilbankApplication(), "PSD2-" + agreement.number, "com.example.budget"));

        Screens.await(() -> server.getBank().lastSmsCode != null);
        final Dialog sign = ShadowDialog.getLatestDialog();
        ((EditText) sign.findViewById(dk.daldelia.android.R.id.otpPin)).setText("1234");
        ((EditText) sign.findViewById(dk.daldelia.android.R.id.otpSms)).setText(server.getBank().lastSmsCode);
        Screens.confirm(sign);

        assertTrue(Screens.await(screen, "The payment is approved").contains("The payment is approved"));
        assertEquals(balance - 29_900, agreement.accounts.get(0).balance);
    }
}
