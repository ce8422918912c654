/*
 * A headless worker that asks OperationalStatusService for the bank's operational status and
 * reports the result through its Callback. A call is ignored while a request is running or when no
 * callback is attached. Once started, the callback hears onWorkerStarted, then onOperationalStatus
 * or onNormalStatus on success, or onError on failure, and onWorkerDone at the end. The callback
 * is checked again inside each response, because it can detach while the request is in flight.
 */
package dk.daldelia.android.login.launch;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.login.launch.model.OperationalStatus;
import dk.daldelia.android.login.launch.service.OperationalStatusService;

/**
 * Headless worker that gets the operational status for the login screen and tells whether the
 * bank reports a disturbance.
 */
public class OperationalStatusLaunchWorker extends AbstractWorker<OperationalStatusLaunchWorker.Callback> {

    /**
     * All five methods are called on the attached callback only, and never when none is attached.
     */
    public interface Callback {
        /** The bank reports a status with a priority (a block, a disturbance or a service window). */
        void onOperationalStatus(OperationalStatus operationalStatus);

        void onNormalStatus();

        void onWorkerStarted();

        void onWorkerDone();

        void onError();
    }

    public static OperationalStatusLaunchWorker newInstance() {
        return new OperationalStatusLaunchWorker();
    }

    public void getOperationalStatus(boolean clearCache) {
        // Prevents overlapping requests and avoids starting work whose result nobody would
        // receive.
        if (isRunning() || !hasCallback()) {
            return;
        }
        // Marked running before the request starts, so a second call during the request returns at
        // the guard above.
        running();
        getCallback().onWorkerStarted();
        OperationalStatusService.getOperationalStatus(new AbstractResponseListener<OperationalStatus>(this) {
            @Override
            public void success(OperationalStatus result) {
                // The host may have detached during the request, so the callback is checked again
                // before use.
                if (!hasCallback()) {
                    return;
                }
                // Only a non-null priority counts as a reported status; a null result or a null
                // priority both count as normal.
                if (result != null && result.getPriority() != null) {
                    getCallback().onOperationalStatus(result);
                } else {
                    getCallback().onNormalStatus();
                }
            }

            @Override
            public void error(NetworkError networkError, OperationalStatus result) {
                // The service is flagged before the callback runs, whether or not a callback is
                // still attached.
                OperationalStatusService.flagNetworkError();
                if (hasCallback()) {
                    getCallback().onError();
                }
            }

            @Override
            public void done() {
                super.done();
                // Clearing the running flag here lets getOperationalStatus start again after
                // either success or error.
                stopped();
                if (hasCallback()) {
                    getCallback().onWorkerDone();
                }
            }
        }, clearCache);
    }
}
