package dk.daldelia.android.pushmessage;

/**
 * Specifies which message service SDC Mobilebank should use for its push messages
 */
public enum MessageService {
    /** Use Firebase Cloud Messaging */
    FCM
}
