package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain

/**
 * The DashboardDomainState is used to provide the dashboard with the individual sets of domains for authorized and unauthorized users.
 */
interface DashboardDomainState {
    /**
     * Authorized users start from these lists; saved user settings are merged onto them.
     */
    fun getDefaultDomains(): List<DashboardDomain?>
    fun getUnathorizedDomains(): List<DashboardDomain?>
}
