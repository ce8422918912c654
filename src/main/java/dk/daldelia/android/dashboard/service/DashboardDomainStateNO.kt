/*
 * Returns a fixed set of dashboard tabs with no constructor input and no shared state. The default
 * layout is three tabs, PAYMENTS, DAY_2_DAY and CONTACTS, and the unauthorized layout is one tab.
 * Every widget is created by DomainWidget.createWidget from its type alone. Each call builds new
 * lists whose order is the order of the add calls.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

class DashboardDomainStateNO : DashboardDomainState {

    override fun getDefaultDomains(): List<DashboardDomain> {
        val domainList = ArrayList<DashboardDomain>()


        /*
         *  Domain - Payments
         */
        var domWidgetList = ArrayList<DomainWidget>()

        // SNAPCASH is unconditional here and sits fourth of six, after OUTBOX.
        domWidgetList.add(DomainWidget.createWidget(WidgetType.PAYMENT))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.EPAYMENT))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.OUTBOX))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.SNAPCASH))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.PAYMENT_AGREEMENTS))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        var dashboardDomain = DashboardDomain(DomainTab.PAYMENTS, domWidgetList, false)
        domainList.add(dashboardDomain)




        /*
         *  Domain - Day 2 Day
         */
        domWidgetList = ArrayList()

        // The three-widget DAY_2_DAY tab is the only default tab built with true.
        domWidgetList.add(DomainWidget.createWidget(WidgetType.NEW_TRANSACTION_LIST))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        dashboardDomain = DashboardDomain(DomainTab.DAY_2_DAY, domWidgetList, true)
        domainList.add(dashboardDomain)


        /*
         *  Domain - Contacts
         */
        domWidgetList = ArrayList()

        // WALLET opens CONTACTS ahead of MESSAGE_THREAD, VIDEO_MEETING and MESSAGE_SERVICE, giving
        // four widgets.
        domWidgetList.add(DomainWidget.createWidget(WidgetType.WALLET))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.MESSAGE_SERVICE))

        dashboardDomain = DashboardDomain(DomainTab.CONTACTS, domWidgetList, false)
        domainList.add(dashboardDomain)

        return domainList
    }

    /**
     * Two widgets, BLOCK_CARD and CURRENCY, without FINDUS, wrapped in one UNAUTHORIZED tab built
     * with true.
     */
    override fun getUnathorizedDomains(): List<DashboardDomain> {
        val domainList = ArrayList<DashboardDomain>()

        val domWidgetList = ArrayList<DomainWidget>()

        domWidgetList.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        val dashboardDomain = DashboardDomain(DomainTab.UNAUTHORIZED, domWidgetList, true)
        domainList.add(dashboardDomain)

        return domainList
    }
}
