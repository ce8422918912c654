package dk.daldelia.android.investment.integration;

/**
 * Common used request parameters
 */
public class RequestParam {
	
	/**
	 * This parameter indicates to the investment back end, that requested data is to
	 * be loaded from the servers, rather than data stored on the backend cache
	 */
	static final String CLEAR_CACHE = "clearcache";
}
