/*
 * One dashboard tab as read by Jackson: which tab it is, its ordered widgets and whether it is the
 * default. Widgets can be inserted or moved by position, and the tab's badge count is summed from
 * the widgets.
 */
package dk.daldelia.android.dashboard.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import dk.daldelia.android.integration.OverviewService
import java.io.Serializable

class DashboardDomain @JsonCreator constructor(@JsonProperty("domainTab") val domainTab: DomainTab?,
                                               @JsonProperty("domainWidgets") val domainWidgets: MutableList<DomainWidget>?,
                                               @JsonProperty("defaultDomain") val isDefaultDomain: Boolean?) : Serializable {
    fun addDomainWidget(location: Int, domainWidget: DomainWidget) {
        if (domainWidgets != null) domainWidgets.add(location, domainWidget)
    }

    /**
     * Moves a widget by removing that instance and inserting it at location, so location is
     * counted in the list after the removal. If the list is null, nothing happens.
     */
    fun reIndexDomainWidget(location: Int, domainWidget: DomainWidget) {
        if (domainWidgets != null) domainWidgets.remove(domainWidget)
        addDomainWidget(location, domainWidget)
    }

    @JsonIgnore
    fun getBatchCount(): Int {
        if (domainWidgets == null) return 0
        var count = 0
        for (domainWidget in domainWidgets) count += domainWidget.batchCount
        // The investment tab ignores the widget sum and shows the cached overview's active order
        // count when an overview is cached. On other tabs, widgets with batch counts 2 and 3 give
        // 5.
        return if (domainTab != null && domainTab == DomainTab.INVESTMENT && OverviewService.getCachedOverview() != null) {
            OverviewService.getCachedOverview().getInvestmentActiveOrderCount()
        } else count
    }

    fun containsWidgetType(widgetType: WidgetType): Boolean {
        for (widget in domainWidgets!!) if (widget.widgetType === widgetType) return true
        return false
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
