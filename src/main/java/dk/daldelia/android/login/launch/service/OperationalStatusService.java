/*
 * Fetches the operational status once with a GET to "status/operational/overview"
 * (targetClient=smartphone) and keeps it in a static field, reusing it until a call asks for the
 * cache to be cleared. Widget configuration is fetched on every call and handed to the application
 * object. A static network-error flag is set by flagNetworkError and reset only by clearCache.
 */
package dk.daldelia.android.login.launch.service;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.login.launch.model.OperationalStatus;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class OperationalStatusService {

    private static OperationalStatus operationalStatusResponse;
    private static boolean networkError;

    /**
     * With clearCache true, the cache and the network-error flag are reset on the background
     * thread before the fetch, so that call always reaches the server.
     */
    public static AsyncTaskWrapper<Void, OperationalStatus> getOperationalStatus(IResponseListener<OperationalStatus> responseListener, final boolean clearCache) {
        return new AbstractAsync<Void, OperationalStatus>(responseListener) {
            @Override
            protected OperationalStatus doInBackgroundImp(Void... params) throws Exception {
                if (clearCache) {
                    OperationalStatusService.clearCache();
                }
                return OperationalStatusService.getOperationalStatus();
            }
        }.execute();
    }

    /**
     * Runs synchronously on the calling thread. If restApiGet returns null, the cache stays empty
     * and the next call asks the server again.
     */
    static OperationalStatus getOperationalStatus() throws Exception {
        if (!isOperationalStatusAvailable()) {
            MultiValueMap params = new LinkedMultiValueMap();
            params.add("targetClient", "smartphone");
            operationalStatusResponse = AbstractService.restApiGet("status/operational/overview", 1, params,
                    OperationalStatus.class, MediaType.APPLICATION_FORM_URLENCODED);
        }
        return operationalStatusResponse;
    }

    public static AsyncTaskWrapper<Void, WidgetServiceConfigurationModel> getWidgetConfiguration(IResponseListener<WidgetServiceConfigurationModel> responseListener) {
        return new AbstractAsync<Void, WidgetServiceConfigurationModel>(responseListener) {
            @Override
            protected WidgetServiceConfigurationModel doInBackgroundImp(Void... params) throws Exception {
                // The application object receives whatever restApiGet returned, including null,
                // before the listener sees it.
                WidgetServiceConfigurationModel model = OperationalStatusService.getWidgetConfiguration();
                MobilebankApplication.getMobilbankApplication().setOperationalStatusWidgetConfiguration(model);
                return model;
            }
        }.execute();
    }

    /**
     * Sends no query parameters, unlike the status request.
     */
    private static WidgetServiceConfigurationModel getWidgetConfiguration() throws Exception {
        return AbstractService.restApiGet("miscellaneous/widget/configuration", 1, null,
                WidgetServiceConfigurationModel.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Stays true until clearCache runs, which only getOperationalStatus with clearCache set to
     * true triggers.
     */
    public static void flagNetworkError() {
        OperationalStatusService.networkError = true;
    }

    public static boolean hasNetworkError() {
        return OperationalStatusService.networkError;
    }

    public static boolean isOperationalStatusAvailable() {
        return operationalStatusResponse != null;
    }

    private static void clearCache() {
        networkError = false;
        operationalStatusResponse = null;
    }
}
