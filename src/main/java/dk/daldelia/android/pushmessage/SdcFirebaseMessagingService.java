package dk.daldelia.android.pushmessage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.daldelia.android.CoreConfigurationProvider;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.R;
import dk.daldelia.android.pushmessage.model.DeepLink;
import dk.daldelia.android.pushmessage.model.PushMessageNotification;
import dk.daldelia.android.pushmessage.model.PushMessageNotificationChannel;
import dk.daldelia.android.pushmessage.service.PushService;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.IOException;
import java.util.Map;

/**
 * FirebaseMessagingService for SDC Mobilebank
 */
public class SdcFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Tag used for every Log call in this service, so log filtering by class name picks them all
     * up.
     */
    private static final String TAG = SdcFirebaseMessagingService.class.getSimpleName();

    /**
     * Static so ids keep increasing across messages while the process lives; each notify uses a
     * fresh id, so a new notification never replaces an earlier one. It restarts at 0 when the
     * process restarts.
     */
    private static int notificationId = 0;

    private static final String TYPE = "type";
    private static final String MODEL = "model";
    private static final int NOTIFICATION_REQUEST_CODE = 300;
    private static final String CHANNEL_ID_MESSAGE_SERVICE = "message_service";
    private static final String CHANNEL_ID_AUTHENTICATION =  "authentication";
    private static final String CHANNEL_ID_SIGNING = "signing";

    /**
     * Names must match the eventType strings in incoming deep links exactly, since they are
     * resolved with valueOf; an unknown or differently cased string throws
     * IllegalArgumentException.
     */
    protected enum MessageServiceType {
        ECARD,
        LETTER,
        BALANCE,
        BALANCE_LESS_THAN,
        BALANCE_GRT_THAN,
        DEPOSIT_GRT_THAN,
        PAYMENT_GRT_THAN,
        EXPRESS_PAYMENT,
        INCOMPLETE_PAYMENT,
        EXPRES_TRANSFER_STATUS,
        SECURE_MESSAGE,
        PSD2_SIGNING,
        PSD2_USER_AUTHENTICATION
    }

    /**
     * Holds the message currently being processed so the notification steps can read its data map
     * without passing it along.
     */
    RemoteMessage mRemoteMessage;

    /**
     * This method is called upon any FCM runtime changes in token configuration,
     * for example when tokens expire or security conditions change
     *
     * @param token New token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "Sync required, new token received");

        // Stores the new token through PushService; this runs whenever the token rotates.
        PushService.setMessageServiceToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived called...");

        // The base call and the "from" log both dereference remoteMessage before the null check
        // below, so a null message fails here rather than reaching the early return.
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Incoming remote message - from: " + remoteMessage.getFrom());

        if (remoteMessage == null || remoteMessage.getData() == null) {
            Log.d(TAG, "remote message is null");

            return;
        }

        // Counted before processing, so messages that later fail to parse or have an unknown type
        // are still counted.
        incrementMessagesReceivedCounter();

        processPushMessage(remoteMessage);
    }

    /**
     * Lower-case constant because valueOf compares against the raw "type" value in the data map,
     * which must be exactly "notification".
     */
    enum PushMessageType {
        notification
    }

    private void processPushMessage(RemoteMessage remoteMessage) {
        Log.d(TAG, "processPushMessage called...");

        this.mRemoteMessage = remoteMessage;

        try {
            // A missing "type" key is logged and the message is skipped; an unrecognised value
            // throws IllegalArgumentException and is handled below.
            String typeValue = mRemoteMessage.getData().get(TYPE);
            if (typeValue == null) {
                Log.d(TAG, "PushMessage has no type");
                return;
            }
            PushMessageType pushMessageType = PushMessageType.valueOf(typeValue);
            Log.d(TAG, "PushMessage type: " + pushMessageType.name());
            switch (pushMessageType) {
                case notification:
                    processPushMessageNotification();
                    break;
                default:
                    break;
            }
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, ex.toString());

            // Only the keys are logged, never the values, so message contents stay out of the log.
            for (Map.Entry<String, String> entry : mRemoteMessage.getData().entrySet()) {
                Log.d(TAG, entry.getKey());
            }
        }
    }

    private void processPushMessageNotification() {
        Log.d(TAG, "processPushMessageNotification called");

        ObjectMapper objectMapper = ObjectMapperUtils.getObjectMapper();

        try {
            // Only IOException is caught; a missing "model" key passes null to readValue, which
            // fails with a different exception.
            PushMessageNotification pushMessageNotification = objectMapper.readValue(mRemoteMessage.getData().get(MODEL), PushMessageNotification.class);
            sendNotification(pushMessageNotification);
        } catch (IOException ex) {
            Log.d(TAG, ex.toString());
        }
    }

    private void sendNotification(PushMessageNotification pushMessageNotification) {
        Log.d(TAG, "sendNotification called...");

        // Each notification gets a request code of its own (from its notification id), so it keeps its own
        // PendingIntent and extras. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_REQUEST_CODE + notificationId, getIntent(pushMessageNotification), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id comes from the payload. On Android O and above it must match the channel
        // created further down, otherwise the notification is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, pushMessageNotification.getChannel().getId())
                .setSmallIcon(R.drawable.ic_bank_white)
                .setContentTitle(pushMessageNotification.getTitle())
                .setContentText(pushMessageNotification.getBody())
                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessageNotification.getBody()))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        if (pushMessageNotification.getDeepLink() != null && pushMessageNotification.getDeepLink().getEventType() != null) {
            // An eventType that is not a MessageServiceType constant throws
            // IllegalArgumentException here, and nothing catches it, so no notification is posted.
            MessageServiceType type = MessageServiceType.valueOf(pushMessageNotification.getDeepLink().getEventType());
            if (type.equals(MessageServiceType.PSD2_SIGNING) || type.equals(MessageServiceType.PSD2_USER_AUTHENTICATION)) {
                // 5*60*1000 = 300000 ms, which is 5 minutes. PSD2 signing and authentication
                // notifications remove themselves after that.
                notificationBuilder.setTimeoutAfter(5*60*1000); // Auto-expire the notification after 5 minutes
                Log.d(TAG, "Setting 5 minutes expiration on notification");
            }
        } else {
            Log.d(TAG, "No expiration set on notification");
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O). Creating an existing channel again
        // does not change its importance, so later payload values for the same id have no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(pushMessageNotification.getChannel().getId()
                    , pushMessageNotification.getChannel().getName(), pushMessageNotification.getChannel().getImportance());
            notificationManager.createNotificationChannel(channel);
        }

        // The post-increment means the first notification gets id 0, the next gets 1, and so on.
        notificationManager.notify(notificationId++, notificationBuilder.build());
    }

    /**
     * The push message may contain a deeplink, that specifies the exact activity a user should be sent to when accessing the app via clicking on an incoming notification
     * If no deeplink is provided, the user will simply be directed to the launcher activity of the app
     *
     * @param pushMessageNotification Incoming push message notification
     * @return Intent that is constructed from the deeplink data
     */


    private Intent getIntent(PushMessageNotification pushMessageNotification) {
        // Starts from the launcher intent; this is what the tap opens when the deep link cannot be
        // resolved. It may be null if the package has no launcher activity.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        String requestedChannelId;
        PushMessageNotificationChannel channel = pushMessageNotification.getChannel();
        DeepLink deepLink = pushMessageNotification.getDeepLink();

        // NEW_TASK is needed because the intent is started from a service context. CLEAR_TASK
        // replaces any task the app already has.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // channel.getId() is evaluated before the validity check runs, so a null channel throws
        // here instead of being reported as invalid.
        if (isDeeplinkValid(channel, deepLink, channel.getId())) {
            requestedChannelId = channel.getId();
            // Matching is by the channel id, not by eventType alone. An event type sent on the
            // wrong channel falls through to that handler's default case and keeps the launcher
            // intent.
            switch (requestedChannelId) {
                case CHANNEL_ID_AUTHENTICATION:
                    intent = handlePsd2Authentication(intent, deepLink);
                    break;
                case CHANNEL_ID_MESSAGE_SERVICE:
                    intent = handleMessageService(intent, deepLink);
                    break;
                case CHANNEL_ID_SIGNING:
                    intent = handlePsd2Signing(intent, deepLink);
                    break;
                default:
                    break;
            }
        } else {
            Log.d(TAG, "Missing values. Unable to set deeplink");
        }
        return intent;
    }

    protected Intent handleMessageService(Intent intent, DeepLink deepLink) throws IllegalArgumentException {
        // Only balance, payment, deposit and express payment events lead to account movement.
        // Every other message-service event keeps the launcher intent.
        switch (MessageServiceType.valueOf(deepLink.getEventType())) {
            case BALANCE:
            case BALANCE_GRT_THAN:
            case BALANCE_LESS_THAN:
            case PAYMENT_GRT_THAN:
            case DEPOSIT_GRT_THAN:
            case EXPRESS_PAYMENT:
                deepLink.setDeepLinkActivity(DeepLink.DeepLinkActivity.ACCOUNT_MOVEMENT);
                intent = prepareIntentForAccountMovementDeepLink(intent, deepLink);
                break;
            default:
                break;
        }
        return intent;
    }

    private Intent handlePsd2Authentication(Intent intent, DeepLink deepLink) throws IllegalArgumentException {
        switch (MessageServiceType.valueOf(deepLink.getEventType())) {
            case PSD2_USER_AUTHENTICATION:
                Log.d(TAG, "PSD2 Authentication message");
                deepLink.setDeepLinkActivity(DeepLink.DeepLinkActivity.PSD2_USER_AUTHENTICATION);
                intent = prepareIntentForPSD2AuthenticationDeepLink(intent, deepLink);
                break;
            default:
                break;
        }
        return intent;
    }

    private Intent handlePsd2Signing(Intent intent, DeepLink deepLink) throws IllegalArgumentException {
        switch (MessageServiceType.valueOf(deepLink.getEventType())) {
            case PSD2_SIGNING:
                Log.d(TAG, "PSD2 Signing message");
                deepLink.setDeepLinkActivity(DeepLink.DeepLinkActivity.PSD2_SIGNING);
                intent = prepareIntentForPSD2SigningDeepLink(intent, deepLink);
                break;
            default:
                break;
        }
        return intent;
    }

    /**
     * Method for ensuring that deeplink variable values are not null, before switching through the cases
     */
    private boolean isDeeplinkValid(PushMessageNotificationChannel channel, DeepLink deepLink, String requestedChannelId) {
        // The non-short-circuit | evaluates all three null tests. The && ensures getEventType is
        // called only when deepLink is not null.
        return !(channel == null | requestedChannelId == null | deepLink == null) && (deepLink.getEventType() != null);
    }

    /**
     * Prepares the intent to be used for the PSD2 regulated Signing deeplink
     * @param intent - The intent to be prepares (to Signing)
     * @param deepLink - The deeplink containing data to be set in the intent
     * @return intent - The Intent to be set
     */
    protected Intent prepareIntentForPSD2SigningDeepLink(Intent intent, DeepLink deepLink) {
        // When logged in, the launcher intent is replaced and its NEW_TASK/CLEAR_TASK flags are
        // overwritten by setFlags. When logged out, the deep link rides on the launcher intent so
        // it can be handled after login.
        if (MobilebankApplication.isLoggedIn()) {
            Log.d(TAG, "User is already logged in... Changing intent from Launcher intent to PSD2Signing intent");
            intent = CoreConfigurationProvider.getCoreConfiguration()
                    .getPSD2SigningIntent(getApplicationContext(), deepLink.getPaymentId(), deepLink.getRedirectUrl());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            Log.d(TAG, "User is NOT logged in... Keeping launcher intent with deeplink tag");
            // Keeping launcher intent - adding deeplink as extra since the user is not logged in
            intent.putExtra(DeepLink.getTag(), deepLink);
        }
        return intent;
    }

    /**
     * Prepares the intent to be used for the PSD2 regulated Authentication deeplink
     * @param intent - The intent to be prepares (to Authentication)
     * @param deepLink - The deeplink containing data to be set in the intent
     * @return intent - The Intent to be set
     */
    protected Intent prepareIntentForPSD2AuthenticationDeepLink(Intent intent, DeepLink deepLink) {
        if (MobilebankApplication.isLoggedIn()) {
            intent = CoreConfigurationProvider.getCoreConfiguration()
                    .getPSD2AuthenticationIntent(getApplicationContext(), deepLink.getSsn(), deepLink.getRedirectUrl());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            // Keeping launcher intent - adding deeplink as extra since the user is not logged in
            intent.putExtra(DeepLink.getTag(), deepLink);
        }
        return intent;
    }

    /**
     * Prepares the intent to be used for the account movement deeplink
     * @param intent - The intent to be prepares
     * @param deepLink - The deeplink containing data to be set in the intent
     * @return intent - The Intent to be set
     */
    protected Intent prepareIntentForAccountMovementDeepLink(Intent intent, DeepLink deepLink) {
        // Same rule as the PSD2 variants: a direct target when logged in, otherwise the launcher
        // intent carrying the DeepLink extra.
        if (MobilebankApplication.isLoggedIn()) {
            intent = CoreConfigurationProvider.getCoreConfiguration()
                    .getAccountMovementIntent(getApplicationContext(), deepLink.getAccountId());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.putExtra(DeepLink.getTag(), deepLink);
        }
        return intent;
    }

    private void incrementMessagesReceivedCounter() {
        // This read followed by a separate write is not atomic, so two messages handled at the
        // same time could both write the same count+1.
        final int messageReceivedCount = PreferenceUtils.getInt(PreferenceUtils.PreferenceKeys.messageReceivedCount, 0);

        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putInt(PreferenceUtils.PreferenceKeys.messageReceivedCount.name(), messageReceivedCount + 1);
            }
        });
    }
}
