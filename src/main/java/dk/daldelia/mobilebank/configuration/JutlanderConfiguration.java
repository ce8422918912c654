/*
 * Danish configuration whose dashboard uses the Jutlander domain state. The parent constructor
 * still builds a Danish dashboard state in its own private field, but this override means callers
 * only get the Jutlander one.
 */
package dk.daldelia.mobilebank.configuration;

import android.content.Context;

import dk.daldelia.android.dashboard.service.DashboardDomainState;
import dk.daldelia.android.dashboard.service.DashboardDomainStateJutlander;

public class JutlanderConfiguration extends DanishBaseConfiguration {

    private final DashboardDomainState dashboardDomainState;

    public JutlanderConfiguration(Context context) throws Exception {
        super(context);
        this.dashboardDomainState = new DashboardDomainStateJutlander();
    }

    @Override
    public DashboardDomainState getDashboardDomainState() {
        return dashboardDomainState;
    }
}
