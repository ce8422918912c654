package dk.daldelia.android;

/**
 * Registered through GenericListener; told when the user's notification subscriptions changed.
 */
public interface UserNotificationListener {

    void onUserNotificationsChanged();
}
