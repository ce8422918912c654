/*
 * Holds the single DashboardConfiguration for the process, which can be set once and is read
 * anywhere.
 */
package dk.daldelia.android.dashboard

object DashboardConfigurationProvider {
    private var _dashboardConfiguration: DashboardConfiguration? = null
    @JvmStatic
    fun setDashboardConfiguration(dashboardConfiguration: DashboardConfiguration?) {
        // A second set throws IllegalStateException, but setting null first leaves it unset, so a
        // later call is still allowed.
        check(_dashboardConfiguration == null) { "configuration already set" }
        _dashboardConfiguration = dashboardConfiguration
    }

    @JvmStatic
    val dashboardConfiguration: DashboardConfiguration?
        get() = _dashboardConfiguration
}
