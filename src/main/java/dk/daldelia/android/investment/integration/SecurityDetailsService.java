/*
 * Fetches details for one security in two separate calls: the main details at version 2 and the
 * extra details at version 3. Both are addressed by the security's URL-encoded SDC identifier and
 * both pass MediaType.APPLICATION_JSON. Each public method starts an AbstractAsync task with the
 * caller's listener. The private method that task runs builds the path and the clearcache
 * parameter, then calls AbstractService.restApiGet.
 */
package dk.daldelia.android.investment.integration;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;

import java.net.URLEncoder;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class SecurityDetailsService {

    public static final String UTF_8 = "UTF-8";

    /**
     * Ends with a slash, so the encoded identifier is appended directly after it.
     */
    public static final String RESOURCE_INVESTMENT_MARKET_SECURITIES = "investment/market/securities/";

    private static final int VERSION_2 = 2;
    private static final int VERSION_3 = 3;

    private static final int VERSION_1 = 1;

    public static AsyncTaskWrapper<Void, SecurityDetailsModel> getDetails(IResponseListener<SecurityDetailsModel> response, final SecurityModel security,
                                                                          final boolean cleanCache) {
        return new AbstractAsync<Void, SecurityDetailsModel>(response) {
            @Override
            protected SecurityDetailsModel doInBackgroundImp(Void... params) throws Exception {
                return getDetails(security, cleanCache);
            }
        }.execute();
    }

    private static SecurityDetailsModel getDetails(SecurityModel security, final boolean cleanCache) throws Exception {
        // The identifier is encoded by URLEncoder before it is joined, giving
        // investment/market/securities/<encoded id>/details, so reserved characters in it are
        // escaped instead of ending the segment.
        final String resource = RESOURCE_INVESTMENT_MARKET_SECURITIES + URLEncoder.encode(security.getSdcIdentifier(), UTF_8) + "/details";

        final MultiValueMap<String, String> requestMap = new LinkedMultiValueMap<String, String>();
        // cleanCache is sent under the shared clearcache name as "true" or "false".
        requestMap.add(RequestParam.CLEAR_CACHE, String.valueOf(cleanCache));

        return AbstractService.restApiGet(resource, VERSION_2, requestMap, SecurityDetailsModel.class, MediaType.APPLICATION_JSON);
    }



    public static AsyncTaskWrapper<Void, SecurityExtraDetails> getExtraDetails(IResponseListener<SecurityExtraDetails> response, final SecurityModel security,
                                                                               final boolean cleanCache) {
        return new AbstractAsync<Void, SecurityExtraDetails>(response) {
            @Override
            protected SecurityExtraDetails doInBackgroundImp(Void... params) throws Exception {
                return getExtraDetails(security, cleanCache);
            }
        }.execute();
    }

    private static SecurityExtraDetails getExtraDetails(SecurityModel security, boolean cleanCache) throws Exception {
        // Same path building as getDetails, but with the /extra suffix, and the request below uses
        // version 3.
        final String resource = RESOURCE_INVESTMENT_MARKET_SECURITIES + URLEncoder.encode(security.getSdcIdentifier(), UTF_8) + "/extra";

        final MultiValueMap<String, String> requestMap = new LinkedMultiValueMap<String, String>();
        requestMap.add(RequestParam.CLEAR_CACHE, String.valueOf(cleanCache));

        return AbstractService.restApiGet(resource, VERSION_3, requestMap, SecurityExtraDetails.class, MediaType.APPLICATION_JSON);
    }
}
