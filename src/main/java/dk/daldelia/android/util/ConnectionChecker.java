/*
 * Reports connectivity from the active network, as seen by the ConnectivityManager that the
 * injected factory supplies, and each getInstance call builds a new checker.
 */
package dk.daldelia.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectionChecker {
    private final Context context;
    private final AndroidObjectFactory factory;

    private ConnectionChecker(Context context, AndroidObjectFactory factory) {
        // Keeping the application context stops the checker from holding on to an Activity.
        this.context = context.getApplicationContext();
        this.factory = factory;
    }

    public static ConnectionChecker getInstance(Context context, AndroidObjectFactory factory) {
        return new ConnectionChecker(context, factory);
    }

    /**
     * True when a network is connected or connecting.
     */
    public boolean isConnected() {
        ConnectivityManager connectivityManager = factory.getConnectivityManager(context);
        // A missing manager and a missing active network both count as not connected.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
