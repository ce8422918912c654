/*
 * Robolectric tests that deliver third-party deep links through SdcFirebaseMessagingService, take
 * the intent the resulting notification would start, and drive that screen against the bank server
 * of BankServerRule. Every test first logs in with TestLogIn and builds its push with tapPushed.
 * Approval then goes through GiroTest.sign or a dialog button, and most tests finish with close,
 * which returns the view intent aimed at REDIRECT. tapPushed registers an activity for REDIRECT in
 * the shadow package manager so that this view intent resolves. tearDown logs out and ends the
 * process after each test, so no session carries over to the next.
 */
package dk.daldelia.android.payment.psd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.giro.GiroTest;
import dk.daldelia.android.pushmessage.SdcFirebaseMessagingService;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/**
 * A third-party provider's push deep links: a payment approved with PIN and SMS code (or refused, or cancelled), and a
 * log-in confirmed; closing either screen opens the provider's redirect URL.
 */
@RunWith(RobolectricTestRunner.class)
public class PSD2PaymentTest {

    /**
     * Every deep link carries this redirect URL, and tapPushed registers an app for it; close must
     * find a view intent whose data string equals it.
     */
    private static final String REDIRECT = "https://budget.example/psd2/done";

    /**
     * Gives the tests server.getBank(), whose customers, account balances and lastSmsCode they
     * read and set directly.
     */
    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // The log-out empties the session's caches, as a new process would.
        MobilebankApplication.getMobilbankApplication().logout();
        AppStartTest.endProcess();
    }

    /** Pushes the deep link on its channel and returns what a tap on the notification starts; the redirect app is installed. */
    private static Intent tapPushed(final String channel, final String deepLink) {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        // Registering this activity for ACTION_VIEW of REDIRECT makes the shadow package manager
        // resolve that URL, as if the receiving app were installed.
        final ResolveInfo budgetApp = new ResolveInfo();
        budgetApp.activityInfo = new ActivityInfo();
        budgetApp.activityInfo.packageName = "com.example.budget";
        budgetApp.activityInfo.name = "com.example.budget.ReturnActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT)), budgetApp);
        final Bundle data = new Bundle();
        data.putString("type", "notification");
        // The deepLink is spliced in raw, so callers must pass JSON object text, not a quoted
        // string. Importance 4 is NotificationManager.IMPORTANCE_HIGH.
        data.putString("model", "{\"title\":\"Budgetappen\",\"body\":\"Godkend\",\"channel\":{\"id\":\"" + channel
                + "\",\"name\":\"PSD2\",\"importance\":4},\"deepLink\":" + deepLink + "}");
        // The service is created and handed the message as Firebase would deliver it. The lines
        // below read the notification straight after, so it must be posted by the time
        // onMessageReceived returns.
        Robolectric.buildService(SdcFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        final List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The last posted notification is the one just pushed. getSavedIntent reads the Intent
        // inside its PendingIntent without sending it, so nothing is started yet.
        return shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
    }

    /** Taps the screen's close button and returns the view intent it starts. */
    private static Intent close(final Activity screen, final int button) throws InterruptedException {
        screen.findViewById(button).performClick();
        // Waits for the screen to finish before reading what it started.
        Screens.await(screen::isFinishing);
        Intent started;
        // Drains the started activities in order and skips any that is not a view intent. If the
        // queue runs out first, started is null and the caller's getDataString fails.
        while ((started = shadowOf(screen).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(started.getAction())) {
            // the log-out's own screens
        }
        return started;
    }

    @Test
    public void approvesThePaymentOfTheDeepLink() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        final long balance = agreement.accounts.get(0).balance;
        // The paymentId is "PSD2-" plus the agreement number, which the bank server matches to a
        // pending payment of 29,900.
        final Activity screen = Screens.open(tapPushed("signing", "{\"eventType\":\"PSD2_SIGNING\",\"paymentId\":\"PSD2-"
                + agreement.number + "\",\"redirectUrl\":\"" + REDIRECT + "\"}"));
        assertTrue(screen instanceof PSD2PaymentActivity);

        GiroTest.sign(server.getBank());
        assertTrue(Screens.await(screen, "The payment is approved").contains("The payment is approved"));
        // Approving withdraws exactly the payment's 29,900 from the first account.
        assertEquals(balance - 29_900, agreement.accounts.get(0).balance);
        assertEquals(REDIRECT, close(screen, R.id.button_success_close).getDataString());
    }

    @Test
    public void aRefusedApprovalShowsTheErrorAndIsAskedAgainAfterTurning() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        // A balance of 10,000 is below the payment's 29,900, so the bank refuses the approval.
        agreement.accounts.get(0).balance = 10_000;
        // An ActivityController rather than Screens.open, so that the test can recreate the same
        // screen later.
        final ActivityController<PSD2PaymentActivity> controller = Robolectric.buildActivity(PSD2PaymentActivity.class,
                tapPushed("signing", "{\"eventType\":\"PSD2_SIGNING\",\"paymentId\":\"PSD2-" + agreement.number
                        + "\",\"redirectUrl\":\"" + REDIRECT + "\"}")).setup();
        // Screens.await accepts either text; the contains check asserts that the retry offer was
        // shown.
        assertTrue(Screens.await(controller.get(), "The payment could not be approved", "Try again").contains("Try again"));
        // The refusal leaves the balance untouched.
        assertEquals(10_000, agreement.accounts.get(0).balance);

        // With money on the account, the screen turned with the phone asks for the same payment again.
        agreement.accounts.get(0).balance = 100_000;
        controller.recreate();
        GiroTest.sign(server.getBank());
        assertTrue(Screens.await(controller.get(), "The payment is approved").contains("The payment is approved"));
        // After the retry the balance is 100,000 - 29,900 = 70,100.
        assertEquals(100_000 - 29_900, agreement.accounts.get(0).balance);
    }

    @Test
    public void aCancelledApprovalIsDroppedByTheBank() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        final long balance = agreement.accounts.get(0).balance;
        final String deepLink = "{\"eventType\":\"PSD2_SIGNING\",\"paymentId\":\"PSD2-" + agreement.number
                + "\",\"redirectUrl\":\"" + REDIRECT + "\"}";
        final Activity screen = Screens.open(tapPushed("signing", deepLink));
        // A non-null lastSmsCode means the approval has started and its dialog is up; only then is
        // the negative button pressed.
        Screens.await(() -> server.getBank().lastSmsCode != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Screens.await(screen, "The approval was cancelled").contains("The approval was cancelled"));
        // The cancelled screen closes through button_close, not the success screen's button.
        assertEquals(REDIRECT, close(screen, R.id.button_close).getDataString());
        assertEquals(balance, agreement.accounts.get(0).balance);

        // The same deep link finds no payment to approve any more.
        TestLogIn.logIn("10000001", "1234");
        final Activity again = Screens.open(tapPushed("signing", deepLink));
        // The bank dropped the cancelled payment, so the same paymentId now fails.
        assertTrue(Screens.await(again, "The payment could not be approved").contains("The payment could not be approved"));
    }

    @Test
    public void confirmsTheLogInOfTheDeepLink() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        // The authentication link carries an ssn instead of a paymentId and arrives on its own
        // channel.
        final Intent tap = tapPushed("authentication",
                "{\"eventType\":\"PSD2_USER_AUTHENTICATION\",\"ssn\":\"0101701234\",\"redirectUrl\":\"" + REDIRECT + "\"}");
        // The tap must route to the authentication screen, not the payment screen.
        assertEquals(PSD2AuthenticationActivity.class.getName(), tap.getComponent().getClassName());
        final ActivityController<PSD2AuthenticationActivity> controller =
                Robolectric.buildActivity(PSD2AuthenticationActivity.class, tap).setup();
        assertTrue(Screens.await(controller.get(), "The log-on is confirmed").contains("The log-on is confirmed"));

        // Turning the phone keeps the one confirmed screen.
        controller.recreate();
        // After recreate exactly one PSD2AuthenticationFragment exists, so the restored fragment
        // is not joined by a second, newly added one.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(PSD2AuthenticationFragment.class::isInstance).count());
        assertTrue(Screens.await(controller.get(), "The log-on is confirmed").contains("The log-on is confirmed"));
        assertEquals(REDIRECT, close(controller.get(), R.id.button_success_close).getDataString());
    }
}
