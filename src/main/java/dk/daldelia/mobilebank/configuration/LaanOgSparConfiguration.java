/*
 * Danish configuration whose dashboard uses the LaanOgSpar domain state. The parent constructor
 * still builds a Danish dashboard state in its own private field, but this override means callers
 * only get the LaanOgSpar one.
 */
package dk.daldelia.mobilebank.configuration;

import android.content.Context;

import dk.daldelia.android.dashboard.service.DashboardDomainState;
import dk.daldelia.android.dashboard.service.DashboardDomainStateLaanOgSpar;

public class LaanOgSparConfiguration extends DanishBaseConfiguration {

    private final DashboardDomainState dashboardDomainState;

    public LaanOgSparConfiguration(Context context) throws Exception {
        super(context);
        this.dashboardDomainState = new DashboardDomainStateLaanOgSpar();
    }

    @Override
    public DashboardDomainState getDashboardDomainState() {
        return dashboardDomainState;
    }
}
