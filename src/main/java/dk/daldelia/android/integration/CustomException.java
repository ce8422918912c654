/*
 * Mutable NetworkError that copies all five values from another NetworkError when it is built, so
 * a caller can change the message, title, flags or code before passing it on. It implements only
 * NetworkError, so it cannot be thrown.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.task.ErrorCode;

public class CustomException implements NetworkError {

	String message;
	String title;
	boolean clearCache;
	boolean retry;
	ErrorCode errorCode;

	/**
	 * Takes a one-time snapshot: later changes to base do not show up here, and base must not be
	 * null.
	 */
	public CustomException(NetworkError base) {
		this.message = base.getMessage();
		this.title = base.getTitle();
		this.clearCache = base.isClearCache();
		this.retry = base.isRetry();
		this.errorCode = base.getErrorCode();
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Looks up the string resource through the application at call time, so the text is in
	 * whatever language is active at that moment.
	 */
	public void setMessage(int resourceID) {
		this.message = MobilebankApplication.getMobilbankApplication().getString(resourceID);
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Same resource lookup as the int overload of setMessage, applied to the title.
	 */
	public void setTitle(int resourceID) {
		this.title = MobilebankApplication.getMobilbankApplication().getString(resourceID);
	}

	@Override
	public boolean isClearCache() {
		return clearCache;
	}

	public void setClearCache(boolean clearCache) {
		this.clearCache = clearCache;
	}

	@Override
	public boolean isRetry() {
		return retry;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	@Override
	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
}
