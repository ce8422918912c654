/*
 * Supplies the dashboard tab layouts for another variant through the two DashboardDomainState
 * methods. getUnathorizedDomains returns one UNAUTHORIZED tab with three widgets.
 * getDefaultDomains returns four tabs in the order INVESTMENT, PAYMENTS, DAY_2_DAY, CONTACTS. Both
 * custom web-view widgets use the CUSTOM_WEBVIEW_LAANOGSPAR type and are handed the same single
 * argument map. The companion object holds that map for all instances, and the init block refills
 * it on each construction.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

class DashboardDomainStateLaanOgSpar : DashboardDomainState {

    companion object {
        /**
         * Shared by every instance of the class; unlike maps that also carry a title, it holds
         * only a "url" entry.
         */
        private var arguments: HashMap<String, Any>? = null
    }

    /**
     * Replaces the shared map with a new one whose only entry is the URL. getDefaultDomains later
     * passes this one reference to two widgets.
     */
    init {
        arguments = HashMap()
        arguments?.put("url", "https://www.lender.example/content/medie/pictures/diverse/ring-skriv-book")
    }

    /**
     * Independent of getDefaultDomains and of the shared map, it returns a new one-tab list on
     * every call, with BLOCK_CARD, FINDUS and CURRENCY in that order.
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

    override fun getDefaultDomains(): List<DashboardDomain> {
        val domainList = ArrayList<DashboardDomain>()

        /*
         *  Domain - Investment
         */
        var domWidgetList = ArrayList<DomainWidget>()

        domWidgetList.add(DomainWidget.createWidget(WidgetType.SECURITY_SEARCH))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.CUSTODIES))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.SECURITY_TRADE))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.ORDERS))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.SECURITY_FAV_LIST))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.MARKETS))

        var dashboardDomain = DashboardDomain(DomainTab.INVESTMENT, domWidgetList, false)
        domainList.add(dashboardDomain)


        /*
         *  Domain - Payments
         */
        domWidgetList = ArrayList()

        domWidgetList.add(DomainWidget.createWidget(WidgetType.PAYMENT))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.OUTBOX))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.PAYMENT_AGREEMENTS))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        dashboardDomain = DashboardDomain(DomainTab.PAYMENTS, domWidgetList, false)
        domainList.add(dashboardDomain)


        /*
         *  Domain - Day 2 Day
         */
        domWidgetList = ArrayList()

        // The DAY_2_DAY tab opens with the web view built with collapsed = true, while the
        // CONTACTS one below uses collapsed = false. Both receive the same map object, so they
        // carry the same URL.
        domWidgetList.add(DomainWidget(null, WidgetType.CUSTOM_WEBVIEW_LAANOGSPAR, arguments,
                collapsed = true,
                active = true))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.WALLET))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.TOTALKREDIT))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        // This tab holds five widgets and is the only default tab built with true as third
        // argument.
        dashboardDomain = DashboardDomain(DomainTab.DAY_2_DAY, domWidgetList, true)
        domainList.add(dashboardDomain)


        /*
         *  Domain - Contacts
         */
        domWidgetList = ArrayList()

        // The second widget given the shared map, placed first of six in CONTACTS, ahead of
        // BLOCK_CARD.
        domWidgetList.add(DomainWidget(null, WidgetType.CUSTOM_WEBVIEW_LAANOGSPAR, arguments,
                collapsed = false,
                active = true))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.MESSAGE_SERVICE))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.FINDUS))

        dashboardDomain = DashboardDomain(DomainTab.CONTACTS, domWidgetList, false)
        domainList.add(dashboardDomain)

        return domainList
    }
}
