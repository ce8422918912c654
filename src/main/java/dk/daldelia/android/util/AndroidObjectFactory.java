package dk.daldelia.android.util;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Hands out the Android system objects the util classes work with, so they can be replaced.
 */
public class AndroidObjectFactory {
    private static final AndroidObjectFactory INSTANCE = new AndroidObjectFactory();

    public static AndroidObjectFactory getInstance() {
        return INSTANCE;
    }

    /**
     * May return null; ConnectionChecker then reports no connection.
     */
    public ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
