/*
 * Pushes two balance notices through SdcFirebaseMessagingService after a log-in. It then checks
 * that the notification manager holds both, and that sending each content intent starts
 * AccountMovementActivity with that notice's own account id. notice builds the data payload the
 * service parses: a type of "notification" and a JSON model with a title, a body, a channel and a
 * BALANCE_LESS_THAN deep link.
 */
package dk.daldelia.android.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.accounttransaction.AccountMovementActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** Balance notices pushed to a logged-in customer show as notifications, each opening its own account's movements. */
@RunWith(RobolectricTestRunner.class)
public class SdcFirebaseMessagingServiceTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void eachNotificationOpensItsOwnAccount() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        notice("Lønkonto", "4711-0000100011");
        notice("Opsparing", "4711-0000100029");

        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        final List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Two notifications mean the second notice did not replace the first.
        assertEquals(2, shown.size());
        assertEquals("Saldo", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Saldoen på Lønkonto er under 1.000,00 kr.", shadowOf(shown.get(0)).getContentText().toString());
        // The user taps the first notice, then the second.
        for (int i = 0; i < 2; i++) {
            // Sending the PendingIntent makes the shadow application record the activity it
            // starts.
            shown.get(i).contentIntent.send();
            final Intent tap = shadowOf(app).getNextStartedActivity();
            assertEquals(AccountMovementActivity.class.getName(), tap.getComponent().getClassName());
            // Index 0 must carry Lønkonto's id and index 1 Opsparing's id, in the order they were
            // pushed.
            assertEquals(i == 0 ? "4711-0000100011" : "4711-0000100029", tap.getStringExtra("AccountMovementActivityintent_account"));
        }
    }

    /** The bank pushes a balance notice for the account. */
    private static void notice(final String account, final String accountId) {
        final Bundle data = new Bundle();
        data.putString("type", "notification");
        // The deepLink is a nested JSON object, and its accountId is what the tap hands to the
        // account movements screen.
        data.putString("model", "{\"title\":\"Saldo\",\"body\":\"Saldoen på " + account + " er under 1.000,00 kr.\","
                + "\"channel\":{\"id\":\"message_service\",\"name\":\"Beskedservice\",\"importance\":4},"
                + "\"deepLink\":{\"eventType\":\"BALANCE_LESS_THAN\",\"accountId\":\"" + accountId + "\"}}");
        Robolectric.buildService(SdcFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }
}
