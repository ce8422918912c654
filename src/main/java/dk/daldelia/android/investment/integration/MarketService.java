/*
 * Fetches market index data from the backend. Each public method starts an AbstractAsync task that
 * receives the caller's IResponseListener. The task's background work calls
 * AbstractService.restApiGet with REST_API_VERSION_1 and no request parameters.
 */
package dk.daldelia.android.investment.integration;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.investment.model.MarketIndex;
import dk.daldelia.android.investment.model.MarketIndexContent;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;

public class MarketService {

    public static final int REST_API_VERSION_1 = 1;

    /**
     * Returns nothing, so callers get no handle on the started task, unlike the custody and
     * security services.
     */
    public static void getMarketIndexes(IResponseListener<MarketIndex[]> response) {
        new AbstractAsync<Void, MarketIndex[]>(response) {
            @Override
            protected MarketIndex[] doInBackgroundImp(Void... params) throws Exception {
                return getMarketIndexes();
            }
        }.execute();
    }

    private static MarketIndex[] getMarketIndexes() throws Exception {
        return AbstractService.restApiGet("investment/market/indexes", REST_API_VERSION_1, null, MarketIndex[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static void getMarketIndex(IResponseListener<MarketIndexContent> response, final MarketIndex index) {
        new AbstractAsync<Void, MarketIndexContent>(response) {
            @Override
            protected MarketIndexContent doInBackgroundImp(Void... params) throws Exception {
                return getMarketIndex(index);
            }
        }.execute();
    }

    private static MarketIndexContent getMarketIndex(final MarketIndex index) throws Exception {
        // The path is investment/market/indexes/<index id>; index must be non-null because getId
        // is called in the background task.
        return AbstractService.restApiGet("investment/market/indexes/" + index.getId(), REST_API_VERSION_1, null, MarketIndexContent.class, MediaType.APPLICATION_FORM_URLENCODED);
    }
}
