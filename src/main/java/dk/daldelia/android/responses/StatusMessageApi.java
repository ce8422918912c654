package dk.daldelia.android.responses;

/**
 * A title and message given as text, e.g. from the server.
 */
public class StatusMessageApi implements StatusMessage {

	private final String title;
	private final String message;

	public StatusMessageApi(final String title, final String message) {
		this.title = title;
		this.message = message;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
