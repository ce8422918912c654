/*
 * Keeps one static BankDaysHandler built from a BankDaysResponse, taken either from the session
 * attributes or from the server. initBankDaysHandler fetches on a background task, then stores
 * both the new handler and the response. getBankDaysHandler reuses the stored handler or rebuilds
 * it from the session copy. getBankDays adds the optional from/to query parameters.
 */
package dk.daldelia.android.integration;

import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.model.miscellanious.BankDaysResponse;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.util.BankDaysHandler;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class BankDayService {

    private static BankDaysHandler sBankDaysHandler;

    /**
     * Returns null and logs an error when there is no cached handler and no response in the
     * session, so callers must handle null until initBankDaysHandler has finished.
     */
    public static BankDaysHandler getBankDaysHandler() {
        if (sBankDaysHandler == null) {
            BankDaysResponse bankDaysResponse = (BankDaysResponse) MobilebankApplication.getSessionAttribute(SessionKey.BANK_DAY_RESPONSE);
            if (bankDaysResponse == null) {
                Log.e("BankDayService", "Bankdayshander is null");
            } else {
                sBankDaysHandler = new BankDaysHandler(bankDaysResponse);
            }
        }
        return sBankDaysHandler;
    }

    /**
     * Makes a server call
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, BankDaysResponse> initBankDaysHandler(IResponseListener<BankDaysResponse> listener) {
        AbstractAsync<Void, BankDaysResponse> task = new AbstractAsync<Void, BankDaysResponse>(listener) {
            @Override
            protected BankDaysResponse doInBackgroundImp(Void... params) throws Exception {
                BankDaysResponse result = getBankDays(null, null);
                // Sets the handler and the session attribute from the same response, so a later
                // getBankDaysHandler call finds the field already set and never reads the session.
                sBankDaysHandler = new BankDaysHandler(result);
                MobilebankApplication.setAttribute(SessionKey.BANK_DAY_RESPONSE, result);
                return result;
            }

        };
        return task.execute();
    }

    /**
     * Makes a server call
     */
    static BankDaysResponse getBankDays(String from_iso8601, String to_iso8601) throws Exception {
        // Stays null when both bounds are null, so no query parameters are sent;
        // initBankDaysHandler passes two nulls and always takes this path.
        MultiValueMap<String, String> params = null;
        if (from_iso8601 != null || to_iso8601 != null) {
            params = new LinkedMultiValueMap<String, String>();
            addParamNullSafe(params, "from", from_iso8601);
            addParamNullSafe(params, "to", to_iso8601);
        }
        return AbstractService.restApiGet("miscellaneous/bankingdays", 1, params, BankDaysResponse.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Skips null values, so a call with only a "from" date gives a map with just that one entry.
     */
    private static void addParamNullSafe(MultiValueMap<String, String> postParams, String paramName, String paramValue) {
        if (paramValue != null) {
            postParams.add(paramName, paramValue);
        }
    }
}
