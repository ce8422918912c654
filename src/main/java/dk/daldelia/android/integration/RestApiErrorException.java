/*
 * Unchecked exception carrying a ready-made user-facing message plus flags telling the caller
 * whether to clear cache, offer a retry, or treat the session as deleted. The optional HTTP status
 * is mapped to an ErrorCode by matching numeric codes. The title is always the generic error
 * string from the application resources.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;
import dk.daldelia.android.task.ErrorCode;

import org.springframework.http.HttpStatus;

public class RestApiErrorException extends RuntimeException implements
		NetworkError {

	private static final long serialVersionUID = 1L;
	private final String localizedMessage;
	private final boolean clearCache;
	private final boolean sessionDeleted;
	/**
	 * Not final because only the five-argument constructor sets it; it stays null with the
	 * four-argument constructor, and getErrorCode then returns null.
	 */
	private HttpStatus httpStatus;

	public RestApiErrorException(String localizedMessage, boolean clearCache, boolean retry, boolean sessionDeleted, HttpStatus httpStatus) {
		this(localizedMessage, clearCache, retry, sessionDeleted);
		this.httpStatus = httpStatus;
	}

	public RestApiErrorException(String localizedMessage, boolean clearCache, boolean retry, boolean sessionDeleted) {
		super();
		this.localizedMessage = localizedMessage;
		this.clearCache = clearCache;
		this.retry = retry;
		this.sessionDeleted = sessionDeleted;
	}

	@Override
	public String getMessage() {
		return localizedMessage;
	}

	@Override
	public ErrorCode getErrorCode() {
		if(httpStatus == null) {
			return null;
		}
		// Returns the first ErrorCode constant whose getHttpStatusCode equals the status value.
		// For example, a 404 status maps to the first constant reporting 404; null is returned
		// when no constant matches.
		for(ErrorCode code:ErrorCode.values()) {
			if(code.getHttpStatusCode() == httpStatus.value()) {
				return code;
			}
		}
		return null;
	}

	@Override
	public String getLocalizedMessage() {
		return localizedMessage;
	}

	@Override
	public boolean isClearCache() {
		return clearCache;
	}

	@Override
	public String getTitle() {
		return MobilebankApplication
				.getMobilbankApplication()
				.getResources()
				.getString(R.string.sdc_api_generic_title_error);
	}

	@Override
	public boolean isRetry() {
		return retry;
	}

	public boolean isSessionDeleted() {
		return sessionDeleted;
	}

	/**
	 * Declared last, but it is still assigned in the four-argument constructor that every instance
	 * goes through.
	 */
	private final boolean retry;
}
