/*
 * Fetches the account Overview and passes it to the Callback. It registers for agreement-change
 * and overview-change events from onCreate to onDestroy, refreshing on each event and on start. A
 * fetch is made only while logged in with a preferred agreement; failures are just logged.
 */
package dk.daldelia.android;

import android.os.Bundle;
import android.util.Log;

import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnOverviewChangedListener;
import dk.daldelia.android.integration.OverviewService;
import dk.daldelia.android.model.miscellanious.Overview;

public class DrawerWorker extends AbstractWorker<DrawerWorker.Callback> implements OnAgreementChangedListener, OnOverviewChangedListener {
    private static final String TAG = DrawerWorker.class.getName() + "TAG";

    /**
     * Callback notified when the overview has been updated.
     */
    interface Callback {

        void onOverviewUpdated(Overview pOverview);
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // Both listener interfaces are registered separately and removed in onDestroy, so events
        // reach this worker only between those two calls.
        GenericListener.registerListener(this, OnAgreementChangedListener.class);
        GenericListener.registerListener(this, OnOverviewChangedListener.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GenericListener.unregisterListener(this, OnAgreementChangedListener.class);
        GenericListener.unregisterListener(this, OnOverviewChangedListener.class);
    }


    void updateOverview() {
        // Without a login or a preferred agreement, no request is made and the callback keeps its
        // previous overview.
        if (MobilebankApplication.isLoggedIn() && getBankConfiguration().getPreferredAgreement() != null) {
            OverviewService.getOverview(new AbstractResponseListener<Overview>(this) {

                @Override
                public void success(Overview pResult) {
                    // A result that arrives while no callback is attached is dropped.
                    if (hasCallback()) {
                        getCallback().onOverviewUpdated(pResult);
                    }
                }

                @Override
                public void error(NetworkError networkException, Overview result) {
                    // A null error is logged as "unknown".
                    Log.w(TAG, "Unable to obtain overview because of " + (networkException == null ? "unknown" : networkException.getMessage()));
                }
            });
        }
    }

    @Override
    public void agreementChanged() {
        updateOverview();
    }

    @Override
    protected void start() {
        updateOverview();
    }

    @Override
    public void overviewChanged() {
        updateOverview();
    }

    private BankConfiguration getBankConfiguration() {
        return MobilebankConfiguration.getInstance();
    }
}
