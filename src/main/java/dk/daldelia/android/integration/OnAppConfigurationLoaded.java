/*
 * Callback interface with one method signalling that the app configuration has been loaded.
 */
package dk.daldelia.android.integration;

public interface OnAppConfigurationLoaded {

    void onAppConfigurationLoaded();

}
