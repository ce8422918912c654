/*
 * Drives the bank's request to enable this device during log-in, with the bank replacement from
 * the rule. The test marks a customer as needing a device and gives the app a signing certificate
 * in Robolectric's package manager. It then types the PIN and expects the next screen to be
 * EnableAppActivity. There it proceeds, types a phone number and enters the SMS code the bank
 * sent: first a wrong one, which shows a failure toast and registers nothing, then the right one,
 * which leads on to the dashboard with the device registered.
 */
package dk.daldelia.android.login.login;

import static org.junit.Assert.assertTrue;
import static dk.daldelia.android.investment.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/** Enabling the app on this device when the bank asks for it at log-in: conditions, phone number, SMS code (a wrong
 * one is refused). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SafetyNetStandIn.Availability.class, SafetyNetStandIn.Client.class, SafetyNetStandIn.Response.class})
public class EnableAppTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Ends the simulated app process after each test so that the next one starts from a fresh
        // application state.
        AppStartTest.endProcess();
    }

    @Test
    public void theBankAsksForTheDeviceAndTheSmsCodeEnablesIt() throws Exception {
        final Bank.Customer customer = server.getBank().customers.get("10000001");
        // Without this flag the log-in would not stop at EnableAppActivity, so the instanceof
        // assertion below would fail.
        customer.deviceRequired = true;
        // The host's part: an installed app carries its signing certificate.
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
        final Activity login = LoginTest.loginScreen("10000001");
        LoginTest.type(login.findViewById(R.id.numericKeyboard), "1234");

        final Activity enable = LoginTest.next(login);
        assertTrue(enable instanceof EnableAppActivity);
        // The proceed button can exist before it is usable, so the wait needs both that the view
        // exists and that it is visible.
        await(() -> enable.findViewById(R.id.proceedButton) != null
                && enable.findViewById(R.id.proceedButton).getVisibility() == View.VISIBLE);
        enable.findViewById(R.id.proceedButton).performClick();

        await(() -> enable.findViewById(R.id.phoneFormatted) != null);
        final NumericKeyboard phoneKeys = enable.findViewById(R.id.numericKeyboard);
        LoginTest.type(phoneKeys, "12345678");
        phoneKeys.getPrimaryButton().performClick();

        // Both the code page and the bank's record of the sent code must be present before the
        // code is read.
        await(() -> enable.findViewById(R.id.otpFormatted) != null && server.getBank().lastSmsCode != null);
        final String code = server.getBank().lastSmsCode;
        // Turns the real code into a different four-digit code: "0417" becomes 418 and is printed
        // as "0418", and "9999" wraps through 10000 % 10000 to "0000". This relies on the sent
        // code being numeric.
        LoginTest.type(enable.findViewById(R.id.numericKeyboard), String.format("%04d", (Integer.parseInt(code) + 1) % 10_000));
        await(() -> app.getString(R.string.login_enableApp_otp_failed_label).equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must leave the customer with no registered device.
        assertTrue(customer.devices.isEmpty());
        LoginTest.type(enable.findViewById(R.id.numericKeyboard), code);

        LoginTest.finished(enable, login);
        assertTrue(LoginTest.next(login) instanceof DashboardActivity);
        // The device is registered under the id the application reports, only after the right
        // code.
        assertTrue(customer.devices.containsKey(MobilebankApplication.getDeviceId_2()));
    }
}
