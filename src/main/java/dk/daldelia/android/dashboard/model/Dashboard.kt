/*
 * Root of the dashboard layout as built by Jackson: a version number plus the list of domains,
 * marked Serializable so it can be handled as one object.
 */
package dk.daldelia.android.dashboard.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class Dashboard @JsonCreator constructor(@param:JsonProperty("version") var version: Int,
                                         @JsonProperty("dashboardDomains") val dashboardDomains: List<DashboardDomain>) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
