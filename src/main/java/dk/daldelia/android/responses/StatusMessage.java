/*
 * Supplies a title and message text for showing a status to the user.
 */
package dk.daldelia.android.responses;

public interface StatusMessage {
	String getTitle();
	String getMessage();
}
