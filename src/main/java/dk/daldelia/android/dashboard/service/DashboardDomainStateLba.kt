/*
 * Builds the dashboard tabs for a variant whose payment tab depends on a business flag given at
 * construction. getDefaultDomains returns three tabs, PAYMENTS, DAY_2_DAY and CONTACTS, with no
 * investment tab. Every widget comes from DomainWidget.createWidget, so no argument maps or shared
 * state are involved. getUnathorizedDomains returns one UNAUTHORIZED tab with three widgets. Each
 * call builds new lists.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

/**
 * mIsBusiness stays fixed for the instance's lifetime and is read only while building the PAYMENTS
 * tab.
 */
class DashboardDomainStateLba(private val mIsBusiness : Boolean) : DashboardDomainState {

    override fun getDefaultDomains(): List<DashboardDomain> {
        val domainList = ArrayList<DashboardDomain>()

        /*
         *  Domain - Payments
         */
        var domWidgetList = ArrayList<DomainWidget>()

        domWidgetList.add(DomainWidget.createWidget(WidgetType.PAYMENT))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.EPAYMENT))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.OUTBOX))
        // SNAPCASH is left out for business users. With mIsBusiness = true the tab holds five
        // widgets; with false it holds six, with SNAPCASH fourth, right after OUTBOX.
        if (!mIsBusiness) {
            domWidgetList.add(DomainWidget.createWidget(WidgetType.SNAPCASH))
        }
        domWidgetList.add(DomainWidget.createWidget(WidgetType.PAYMENT_AGREEMENTS))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        var dashboardDomain = DashboardDomain(DomainTab.PAYMENTS, domWidgetList, false)
        domainList.add(dashboardDomain)




        /*
         *  Domain - Day 2 Day
         */
        domWidgetList = ArrayList()

        // DAY_2_DAY uses WALLET_LBA where other tabs in this file use no wallet at all, and it is
        // the only default tab built with true.
        domWidgetList.add(DomainWidget.createWidget(WidgetType.NEW_TRANSACTION_LIST))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.CREDITCARD))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.WALLET_LBA))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.CREDITCARD))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        dashboardDomain = DashboardDomain(DomainTab.DAY_2_DAY, domWidgetList, true)
        domainList.add(dashboardDomain)


        /*
         *  Domain - Contacts
         */
        domWidgetList = ArrayList()

        // CONTACTS holds five widgets, starting with BLOCK_CARD and ending with FINDUS.
        domWidgetList.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.MESSAGE_SERVICE))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.FINDUS))

        dashboardDomain = DashboardDomain(DomainTab.CONTACTS, domWidgetList, false)
        domainList.add(dashboardDomain)

        return domainList
    }

    /**
     * Returns the same three widgets in the same order whatever mIsBusiness is, in one tab built
     * with true.
     */
    override fun getUnathorizedDomains(): List<DashboardDomain> {
        val domainList = ArrayList<DashboardDomain>()

        val domWidgetList = ArrayList<DomainWidget>()

        domWidgetList.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.FINDUS))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        val dashboardDomain = DashboardDomain(DomainTab.UNAUTHORIZED, domWidgetList, true)
        domainList.add(dashboardDomain)

        return domainList
    }
}
