/*
 * Fallback NetworkError with the generic error text and title, both flags false and a null error
 * code. It is not a Throwable, so it is passed as a value rather than thrown.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;
import dk.daldelia.android.task.ErrorCode;

public class NetworkErrorUnknown  implements NetworkError {

	@Override
	public String getMessage() {
		return MobilebankApplication.getMobilbankApplication().getResources().getString(R.string.sdc_api_genericError_info);
	}
	
	@Override
	public String getTitle() {
		MobilebankApplication application = MobilebankApplication.getMobilbankApplication();
		return application.getResources().getString(R.string.sdc_api_generic_title_error);
	}

	@Override
	public boolean isClearCache() {
		return false;
	}
	
	@Override
	public boolean isRetry() {
		return false;
	}
	
	@Override
	public ErrorCode getErrorCode() {
		return null;
	}

}
