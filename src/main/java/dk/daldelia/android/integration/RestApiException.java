/*
 * Unchecked exception holding the API's exception name, the response headers, an exception text
 * and an error message. The shorter constructors chain down and default the missing texts to empty
 * strings. The transaction id is read on demand from the X-SDC-TRANS-ID response header.
 */
package dk.daldelia.android.integration;

import org.springframework.http.HttpHeaders;

public class RestApiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private static final String HEADER_X_SDC_TRANS_ID = "X-SDC-TRANS-ID";

	private String apiException;

	private final HttpHeaders headers;

	private final String exceptionText;

	private String errorMessage;
	
	public RestApiException(
			String apiException, HttpHeaders headers, String exceptionText, String errorMessage) {
		super();
		this.apiException = apiException;
		this.headers = headers;
		this.exceptionText = exceptionText;

		this.errorMessage = errorMessage;
	}

	public RestApiException(String apiException, HttpHeaders headers,
							String exceptionText) {
		// Chains with an empty errorMessage; the two-argument constructor also passes an empty
		// exceptionText.
		this(apiException, headers, exceptionText, "");
	}

	public RestApiException(String apiException, HttpHeaders headers) {
		this(apiException, headers, "");
	}

	public String getApiException() {
		return apiException;
	}

	public void setApiException(String apiException) {
		this.apiException = apiException;
	}

	public String getTransactionId() {
		return getSingleHeaderValue(HEADER_X_SDC_TRANS_ID);
	}

	/**
	 * Returns null when no headers were supplied or the header is absent. If the header has
	 * several values, getFirst yields only the first.
	 */
	private String getSingleHeaderValue(final String headerName) {
		if (headers == null) {
			return null;
		}

		return headers.getFirst(headerName);
	}

	public String getExceptionText() {
		return exceptionText;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
