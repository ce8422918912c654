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

/** A balance notice pushed to a logged-in customer shows as a notification that opens the account's movements. */
@RunWith(RobolectricTestRunner.class)
public class SdcFirebaseMessagingServiceTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void dataMessageBecomesANotificationOpeningTheDeepLink() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Bundle data = new Bundle();
        data.putString("type", "notification");
        data.putString("model", "{\"title\":\"Saldo\",\"body\":\"Saldoen på Lønkonto er under 1.000,00 kr.\","
                + "\"channel\":{\"id\":\"message_service\",\"name\":\"Beskedservice\",\"importance\":4},"
                + "\"deepLink\":{\"eventType\":\"BALANCE_LESS_THAN\",\"accountId\":\"4711-0000100011\"}}");
        Robolectric.buildService(SdcFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));

        final NotificationManager manager = (NotificationManager) MobilebankApplication.getMobilbankApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Saldo", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Saldoen på Lønkonto er under 1.000,00 kr.", shadowOf(shown.get(0)).getContentText().toString());
        final Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(AccountMovementActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("4711-0000100011", tap.getStringExtra("AccountMovementActivityintent_account"));
    }
}
