/*
 * Implements StatusMessage with two string resource ids that are resolved through the application
 * context each time the title or message is read. Two shared instances cover the no-network and
 * server-error cases.
 */
package dk.daldelia.android.responses;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;

public class StatusMessageResource implements StatusMessage {
	public static final StatusMessageResource STATUS_NO_NETWORK = new StatusMessageResource(R.string.app_noNetwork_title_error, R.string.app_noNetwork_label_error);
	public static final StatusMessageResource STATUS_SERVER_ERROR = new StatusMessageResource(R.string.app_server_title_error, R.string.app_server_label_error);

	private final int titleId;
	private final int messageId;
	
	/**
	 * The ids are stored unchecked, so an invalid id only shows up when getTitle or getMessage
	 * resolves it.
	 */
	public StatusMessageResource(final int titleId, final int messageId) {
		this.titleId = titleId;
		this.messageId = messageId;
	}
	
	@Override
	public String getTitle() {
		return MobilebankApplication.getMobilbankApplication().getString(titleId);
	}
	
	@Override
	public String getMessage() {
		return MobilebankApplication.getMobilbankApplication().getString(messageId);
	}
}
