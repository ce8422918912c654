/*
 * Logout callback that receives the session being logged out; OverviewService clears its cache and
 * then logs that session out silently.
 */
package dk.daldelia.android.integration;

public interface OnLogoutListener {

	void loggedOut(SessionHandler sessionHandler);
}
