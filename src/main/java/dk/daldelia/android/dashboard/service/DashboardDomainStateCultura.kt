/*
 * Supplies fixed dashboard layouts through the DashboardDomainState interface. One method returns
 * the default set of domains and the other returns a single UNAUTHORIZED domain. Both methods keep
 * no fields and build new mutable lists from DomainWidget.createWidget on every call, so they can
 * be called in any order and any number of times. Each DashboardDomain pairs a DomainTab with its
 * widget list and a Boolean third argument, and here only DAY_2_DAY and UNAUTHORIZED receive true.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

class DashboardDomainStateCultura : DashboardDomainState {
    /**
     * Returns three domains in the order PAYMENTS, DAY_2_DAY, CONTACTS, with 6, 3 and 4 widgets.
     * The position of each domain in the returned list follows the order of the domains.add calls.
     */
    override fun getDefaultDomains(): List<DashboardDomain> {
        val domains = mutableListOf<DashboardDomain>()

        // PAYMENTS
        val mdds = mutableListOf<DomainWidget>()
        mdds.add(DomainWidget.createWidget(WidgetType.PAYMENT))
        mdds.add(DomainWidget.createWidget(WidgetType.EPAYMENT))

        mdds.add(DomainWidget.createWidget(WidgetType.OUTBOX))
        // SNAPCASH sits fourth, between OUTBOX and PAYMENT_AGREEMENTS, so moving this add shifts
        // every later widget's index.
        mdds.add(DomainWidget.createWidget(WidgetType.SNAPCASH))
        mdds.add(DomainWidget.createWidget(WidgetType.PAYMENT_AGREEMENTS))
        mdds.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        domains.add(
                DashboardDomain(
                        DomainTab.PAYMENTS,
                        mdds,
                        false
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
                        d2dws,
                        true
                )
        )

        val tds = mutableListOf<DomainWidget>()

        // The CONTACTS list opens with WALLET and closes with MESSAGE_SERVICE.
        tds.add(DomainWidget.createWidget(WidgetType.WALLET))
        tds.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))

        tds.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))
        tds.add(DomainWidget.createWidget(WidgetType.MESSAGE_SERVICE))

        domains.add(
                DashboardDomain(
                        DomainTab.CONTACTS,
                        tds,
                        false
                )
        )

        return domains
    }

    /**
     * Returns a one-element list: the UNAUTHORIZED domain with BLOCK_CARD then CURRENCY. CURRENCY
     * is also in the default PAYMENTS list, but each list gets its own createWidget call.
     */
    override fun getUnathorizedDomains(): List<DashboardDomain> {
        val domains = mutableListOf<DashboardDomain>()

        val mdds = mutableListOf<DomainWidget>()
        mdds.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        mdds.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        domains.add(
                DashboardDomain(
                        DomainTab.UNAUTHORIZED,
                        mdds,
                        true
                )
        )

        return domains
    }
}
