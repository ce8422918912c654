/*
 * Fetches the price history of a security as DataPoint values. The public getHistory starts an
 * AbstractAsync task on AsyncTask.THREAD_POOL_EXECUTOR that passes the security's id and the
 * period to the private getHistory. That method issues a version 1 request on the history
 * resource, passing MediaType.APPLICATION_JSON.
 */
package dk.daldelia.android.investment.integration;

import android.os.AsyncTask;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.investment.model.DataPoint;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class SecurityHistoryService {

    public static final String UTF_8 = "UTF-8";

    public static final String RESOURCE_INVESTMENT_MARKET_SECURITIES = "investment/market/securities/";

    private static final int VERSION_1 = 1;

    public static AsyncTaskWrapper<Void, DataPoint[]> getHistory(IResponseListener<DataPoint[]> response, final SecurityModel security, final Integer period) {
        return new AbstractAsync<Void, DataPoint[]>(response) {
            @Override
            protected DataPoint[] doInBackgroundImp(Void... params) throws Exception {
                // security must be non-null, since getId is called on the background thread.
                return getHistory(security.getId(), period);
            }
        }.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static DataPoint[] getHistory(String securityId, Integer period) throws Exception {
        // Builds the path from the URL-encoded security id, where the details service uses the SDC
        // identifier instead.
        final String resource = RESOURCE_INVESTMENT_MARKET_SECURITIES + URLEncoder.encode(securityId, UTF_8) + "/history";

        final MultiValueMap<String, String> requestMap = new LinkedMultiValueMap<String, String>();
        final List<String> intervalValues = new ArrayList<String>();
        // String.valueOf turns the Integer into its decimal text, so 30 gives period=30, while a
        // null period becomes the text "null".
        intervalValues.add(String.valueOf(period));
        // put with a one-item list sets the parameter to exactly that single value.
        requestMap.put("period", intervalValues);

        return AbstractService.restApiGet(resource, VERSION_1, requestMap, DataPoint[].class, MediaType.APPLICATION_JSON);
    }
}
