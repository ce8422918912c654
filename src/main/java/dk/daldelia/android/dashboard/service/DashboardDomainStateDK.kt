/*
 * Builds fixed dashboard layouts for this DashboardDomainState: getDefaultDomains returns four
 * domains and getUnathorizedDomains returns one UNAUTHORIZED domain. Neither method reads or
 * writes a field, so each call assembles new lists through DomainWidget.createWidget and the
 * results do not depend on call order. BLOCK_CARD, FINDUS and CURRENCY each appear in the output
 * of both methods, each from its own createWidget call. Only DAY_2_DAY and UNAUTHORIZED pass true
 * as the third DashboardDomain argument.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

class DashboardDomainStateDK : DashboardDomainState {
    /**
     * Yields one domain with three widgets in the order BLOCK_CARD, FINDUS, CURRENCY.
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
     * Returns INVESTMENT, PAYMENTS, DAY_2_DAY and CONTACTS in that order, holding 6, 4, 5 and 5
     * widgets respectively.
     */
    override fun getDefaultDomains() : List<DashboardDomain>{
        val domains = mutableListOf<DashboardDomain>()

        // INVESTMENT
        val idds = mutableListOf<DomainWidget>()
        idds.add(DomainWidget.createWidget(WidgetType.SECURITY_SEARCH))
        idds.add(DomainWidget.createWidget(WidgetType.CUSTODIES))
        idds.add(DomainWidget.createWidget(WidgetType.SECURITY_TRADE))
        idds.add(DomainWidget.createWidget(WidgetType.ORDERS))
        idds.add(DomainWidget.createWidget(WidgetType.SECURITY_FAV_LIST))
        idds.add(DomainWidget.createWidget(WidgetType.MARKETS))
        domains.add(
                DashboardDomain(
                        DomainTab.INVESTMENT,
                        idds,
                        false
                )
        )

        // PAYMENTS
        val mdds = mutableListOf<DomainWidget>()
        // PAYMENTS here has no EPAYMENT or SNAPCASH entry, so it holds only four widgets.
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
        d2dws.add(DomainWidget.createWidget(WidgetType.NEW_TRANSACTION_LIST))
        d2dws.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))
        d2dws.add(DomainWidget.createWidget(WidgetType.WALLET))
        // DashboardDomainStateFO builds a DAY_2_DAY list with the same widgets except TOTALKREDIT,
        // so these two lists differ only by this add.
        d2dws.add(DomainWidget.createWidget(WidgetType.TOTALKREDIT))
        d2dws.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        domains.add(
                DashboardDomain(
                        DomainTab.DAY_2_DAY,
                        d2dws, true
                )
        )

        val tds = mutableListOf<DomainWidget>()
        // CONTACTS starts with BLOCK_CARD, the same type that leads the unauthorized list.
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
