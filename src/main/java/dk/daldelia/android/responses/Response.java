/*
 * Holds the status code and error flags shared by server responses, skipping unknown JSON
 * properties when Jackson binds them, and turns them into a user-facing StatusMessage. The error
 * message is fixed when the object is built, while the other fields are set through setters.
 * generateStatusMessage picks a title, then uses either the raw error message or a string resource
 * chosen by status code.
 */
package dk.daldelia.android.responses;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Response {
	private boolean errorRetry;
	private boolean errorClearCache;
	private int status;
	private final String errorMessage;
	private boolean sessionDeleted;

	public Response() {
		this.errorMessage = null;
	}

	public Response(String errorMessage) { this.errorMessage = errorMessage; }

	public boolean isErrorRetry() {
		return errorRetry;
	}
	
	public void setErrorRetry(boolean errorRetry) {
		this.errorRetry = errorRetry;
	}

	public boolean isErrorClearCache() {
		return errorClearCache;
	}
	
	public void setErrorClearCache(boolean errorClearCache) {
		this.errorClearCache = errorClearCache;
	}

	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}
	
	public final void setSessionDeleted(final boolean sessionDeleted) {
		this.sessionDeleted = sessionDeleted;
	}
	
	public final boolean isSessionDeleted() {
		return this.sessionDeleted;
	}

	/**
	 * Any status of 400 or more counts as an error, so an unset status of 0 does not.
	 */
	public boolean isError() {
		return getStatus() >= 400;
	}
	
	protected StatusMessage generateStatusMessage() {
		Context mobilebank = MobilebankApplication.getMobilbankApplication();
		int titleId = isSessionDeleted() ? R.string.app_sessionDeleted_title_error : 0;
		if (titleId == 0)
			titleId = R.string.sdc_api_generic_title_error;

		if (!TextUtils.isEmpty(errorMessage))
			return new StatusMessageApi(mobilebank.getString(titleId), getErrorMessage());

		// Looks up a string resource named after the status, e.g. status 404 asks for
		// sdc.api.error.404.info; a result of 0 means there is no such resource, so a fallback is
		// used.
		int infoId = mobilebank.getResources().getIdentifier(String.format("sdc.api.error.%d.info", getStatus()), "string", mobilebank.getPackageName());
		if (infoId == 0) {
			infoId = isSessionDeleted() ? R.string.app_sessionDeleted_title_error : R.string.sdc_api_genericError_info;
		}

		return new StatusMessageResource(titleId, infoId);
	}
	
	
	StatusMessage getTimeoutStatusMessage() {
		return generateStatusMessage();
	}
}
