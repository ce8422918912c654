/*
 * Callbacks for a connection being lost, reestablished, or its status detected.
 */
package dk.daldelia.android.util;

public interface OnConnectionChangeListener {
    void onConnectionLost();

    void onConnectionReestablished();

    void onConnectionStatusDetected(boolean isConnected);
}
