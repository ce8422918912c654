/*
 * Defines the fixed dashboard content for this DashboardDomainState: three default domains and one
 * UNAUTHORIZED domain. Each domain is built on demand from DomainWidget.createWidget calls into
 * new mutable lists. The class holds no state, so the two methods are independent and may be
 * called in any order. DAY_2_DAY and UNAUTHORIZED are the only domains given true as the third
 * DashboardDomain argument.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

class DashboardDomainStateEasyBank : DashboardDomainState {
    /**
     * Produces PAYMENTS with 5 widgets, DAY_2_DAY with 3 and CONTACTS with 3, in that order.
     */
    override fun getDefaultDomains() : List<DashboardDomain> {
        val domains = mutableListOf<DashboardDomain>()

        // PAYMENTS
        val mdds = mutableListOf<DomainWidget>()
        mdds.add(DomainWidget.createWidget(WidgetType.PAYMENT))
        // EPAYMENT follows PAYMENT directly, so OUTBOX ends up third in the list.
        mdds.add(DomainWidget.createWidget(WidgetType.EPAYMENT))

        mdds.add(DomainWidget.createWidget(WidgetType.OUTBOX))
        mdds.add(DomainWidget.createWidget(WidgetType.PAYMENT_AGREEMENTS))
        mdds.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        domains.add(
                DashboardDomain(
                        DomainTab.PAYMENTS,
                        mdds, false
                )
        )

        // DAY2DAY
        val d2dws = mutableListOf<DomainWidget>()

        d2dws.add(DomainWidget.createWidget(WidgetType.NEW_TRANSACTION_LIST))
        d2dws.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))

        d2dws.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        domains.add(
                DashboardDomain(
                        DomainTab.DAY_2_DAY,
                        d2dws, true
                )
        )

        // CONTACTS here ends at VIDEO_MEETING and has no MESSAGE_SERVICE entry.
        val tds = mutableListOf<DomainWidget>()

        tds.add(DomainWidget.createWidget(WidgetType.WALLET))
        tds.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))

        tds.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))

        domains.add(
                DashboardDomain(
                        DomainTab.CONTACTS,
                        tds, false
                )
        )

        return domains
    }

    /**
     * Returns a single UNAUTHORIZED domain holding BLOCK_CARD and CURRENCY, in that order.
     */
    override fun getUnathorizedDomains() : List<DashboardDomain>{
        val domains = mutableListOf<DashboardDomain>()

        val mdds = mutableListOf<DomainWidget>()
        mdds.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        mdds.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        domains.add(
                DashboardDomain(
                        DomainTab.UNAUTHORIZED,
                        mdds, true
                )
        )

        return domains
    }
}
