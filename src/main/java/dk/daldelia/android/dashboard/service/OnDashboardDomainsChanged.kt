package dk.daldelia.android.dashboard.service

/**
 * Interface definition for a callback to be invoked when domains changed.
 */
interface OnDashboardDomainsChanged {
    /**
     * Takes no arguments, so a listener has to fetch the current domains itself after it is
     * notified.
     */
    fun onDashboardDomainsChanged()
}
