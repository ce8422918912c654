/*
 * Defines the fixed dashboard for this DashboardDomainState: four default domains and one
 * UNAUTHORIZED domain. Each method builds new lists from DomainWidget.createWidget on every call.
 * No field is read or written, so the methods are independent of each other and of call order.
 * BLOCK_CARD, FINDUS and CURRENCY appear in both the unauthorized and the default output, each as
 * a separate createWidget call. DAY_2_DAY and UNAUTHORIZED alone pass true as the third
 * DashboardDomain argument.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

class DashboardDomainStateFO : DashboardDomainState {
    /**
     * Returns one domain listing BLOCK_CARD, FINDUS and CURRENCY in that order.
     */
    override fun getUnathorizedDomains() : List<DashboardDomain> {
        val domains = mutableListOf<DashboardDomain>()

        val mdds = mutableListOf<DomainWidget>()
        mdds.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        mdds.add(DomainWidget.createWidget(WidgetType.FINDUS))
        mdds.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        domains.add(
                DashboardDomain(
                        DomainTab.UNAUTHORIZED,
                        mdds, true
                )
        )

        return domains
    }

    /**
     * Returns INVESTMENT (6 widgets), PAYMENTS (4), DAY_2_DAY (4) and CONTACTS (5), in that order.
     */
    override fun getDefaultDomains() : List<DashboardDomain> {
        val domains = mutableListOf<DashboardDomain>()

        // INVESTMENT
        val idds = mutableListOf<DomainWidget>()
        // The six investment widgets run from SECURITY_SEARCH to MARKETS, and each one's list
        // position follows its add call.
        idds.add(DomainWidget.createWidget(WidgetType.SECURITY_SEARCH))
        idds.add(DomainWidget.createWidget(WidgetType.CUSTODIES))
        idds.add(DomainWidget.createWidget(WidgetType.SECURITY_TRADE))
        idds.add(DomainWidget.createWidget(WidgetType.ORDERS))
        idds.add(DomainWidget.createWidget(WidgetType.SECURITY_FAV_LIST))
        idds.add(DomainWidget.createWidget(WidgetType.MARKETS))
        domains.add(
                DashboardDomain(
                        DomainTab.INVESTMENT,
                        idds, false
                )
        )

        // PAYMENTS
        val mdds = mutableListOf<DomainWidget>()
        mdds.add(DomainWidget.createWidget(WidgetType.PAYMENT))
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
        // DAY_2_DAY has four widgets, with WALLET third and no TOTALKREDIT entry.
        d2dws.add(DomainWidget.createWidget(WidgetType.NEW_TRANSACTION_LIST))
        d2dws.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))
        d2dws.add(DomainWidget.createWidget(WidgetType.WALLET))
        d2dws.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        domains.add(
                DashboardDomain(
                        DomainTab.DAY_2_DAY,
                        d2dws, true
                )
        )

        val tds = mutableListOf<DomainWidget>()
        // CONTACTS opens with BLOCK_CARD and closes with FINDUS.
        tds.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        tds.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))

        tds.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))
        tds.add(DomainWidget.createWidget(WidgetType.MESSAGE_SERVICE))
        tds.add(DomainWidget.createWidget(WidgetType.FINDUS))

        domains.add(
                DashboardDomain(
                        DomainTab.CONTACTS,
                        tds, false
                )
        )

        return domains
    }
}
