/*
 * Fetches launch data from LaunchService and hands a successful result to its Callback, which
 * AbstractLaunchActivity implements. The activity adds the worker as a fragment and calls
 * getLaunchData whenever it resumes without a response.
 */
package dk.daldelia.android.login.launch;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.login.launch.model.Launch;
import dk.daldelia.android.login.launch.service.LaunchService;

/**
 * Worker fragment for launch service
 */
public class LaunchWorker extends AbstractWorker<LaunchWorker.Callback> {

    static LaunchWorker newInstance() {
        return new LaunchWorker();
    }

    void getLaunchData() {
        // The worker is passed to the listener's constructor, tying the response handling to this
        // fragment.
        LaunchService.getLaunchData(new AbstractResponseListener<Launch>(LaunchWorker.this) {
            @Override
            public void error(NetworkError errorCode, Launch result) {
                // Errors are ignored
            }

            @Override
            public void cancel() {
                // Cancel is ignored
            }

            @Override
            public void success(Launch launchResponse) {
                // Only success reaches the callback, which stores the response and builds the
                // pager.
                getCallback().onSuccess(launchResponse);
            }
        });
    }

    interface Callback {

        void onSuccess(Launch aLaunchResponse);

    }
}
