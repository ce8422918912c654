/*
 * Builds the fixed dashboard layout for one variant. getDefaultDomains returns four tabs, each a
 * DashboardDomain wrapping an ordered widget list, and getUnathorizedDomains returns a single
 * UNAUTHORIZED tab with three widgets. Most widgets come from DomainWidget.createWidget with only
 * a type. Four CUSTOM_WEBVIEW widgets are instead built directly with an argument map holding a
 * title and a URL. Those maps live in the companion object and are filled by the init block, so
 * getDefaultDomains depends on an instance having been constructed first, which calling it through
 * an instance always guarantees.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

class DashboardDomainStateJutlander : DashboardDomainState {

    /**
     * Map keys and addresses for the web-view widget arguments; each of the four URL constants is
     * used by exactly one of the four argument maps below.
     */
    companion object {
        private const val CUSTOM_TITLE_KEY = "title"
        private const val CUSTOM_URL_KEY = "url"
        private const val CUSTOM_URL_OVERVIEW_TOP = "https://www2.regional.example/mobile/widget/overview-top"
        private const val CUSTOM_URL_OVERVIEW_MIDDLE = "https://www2.regional.example/mobile/widget/overview-middle"
        private const val CUSTOM_URL_CONTACT_TOP = "https://www2.regional.example/mobile/widget/contact-top"
        private const val CUSTOM_URL_CONTACT_MIDDLE = "https://www2.regional.example/mobile/widget/contact-middle"

        /**
         * Companion fields belong to the class, not to an instance, so every construction replaces
         * all four maps with freshly filled ones and getDefaultDomains reads whichever maps were
         * assigned last.
         */
        private var arguments_overview_top: HashMap<String, Any>? = null
        private var arguments_overview_middle: HashMap<String, Any>? = null
        private var arguments_contact_top: HashMap<String, Any>? = null
        private var arguments_contact_middle: HashMap<String, Any>? = null
    }

    /**
     * Each map ends with two entries, the title key with an empty value and the URL key with its
     * own constant; for example arguments_overview_top maps url to CUSTOM_URL_OVERVIEW_TOP. The ?.
     * calls always run because each map is assigned just before them.
     */
    init {
        arguments_overview_top = HashMap()
        arguments_overview_top?.put(CUSTOM_TITLE_KEY, "")
        arguments_overview_top?.put(CUSTOM_URL_KEY, CUSTOM_URL_OVERVIEW_TOP)

        arguments_overview_middle = HashMap()
        arguments_overview_middle?.put(CUSTOM_TITLE_KEY, "")
        arguments_overview_middle?.put(CUSTOM_URL_KEY, CUSTOM_URL_OVERVIEW_MIDDLE)

        arguments_contact_top = HashMap()
        arguments_contact_top?.put(CUSTOM_TITLE_KEY, "")
        arguments_contact_top?.put(CUSTOM_URL_KEY, CUSTOM_URL_CONTACT_TOP)

        arguments_contact_middle = HashMap()
        arguments_contact_middle?.put(CUSTOM_TITLE_KEY, "")
        arguments_contact_middle?.put(CUSTOM_URL_KEY, CUSTOM_URL_CONTACT_MIDDLE)
    }

    /**
     * Builds new lists on every call. Tabs come out in the order INVESTMENT, PAYMENTS, DAY_2_DAY,
     * CONTACTS, and widgets keep their insertion order within each tab.
     */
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

        // The third constructor argument is false here and for PAYMENTS and CONTACTS; DAY_2_DAY is
        // the only tab in this list built with true.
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

        // Built with the constructor instead of createWidget because the web view needs its
        // argument map. The first argument is null, and the widget is made with collapsed = false
        // and active = true. It opens the DAY_2_DAY tab, ahead of NEW_TRANSACTION_LIST.
        domWidgetList.add(DomainWidget(null, WidgetType.CUSTOM_WEBVIEW, arguments_overview_top,
                collapsed = false,
                active = true))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.NEW_TRANSACTION_LIST))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))
        // The second web view of this tab sits fourth, between ACCOUNT_LIST and WALLET, and uses
        // the middle map, so the tab holds seven widgets in all.
        domWidgetList.add(DomainWidget(null, WidgetType.CUSTOM_WEBVIEW, arguments_overview_middle,
                collapsed = false,
                active = true))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.WALLET))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.TOTALKREDIT))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        dashboardDomain = DashboardDomain(DomainTab.DAY_2_DAY, domWidgetList, true)
        domainList.add(dashboardDomain)


        /*
         *  Domain - Contacts
         */
        domWidgetList = ArrayList()

        // CONTACTS repeats the same pattern: the contact_top web view comes first and the
        // contact_middle one fourth, giving seven widgets.
        domWidgetList.add(DomainWidget(null, WidgetType.CUSTOM_WEBVIEW, arguments_contact_top,
                collapsed = false,
                active = true))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))
        domWidgetList.add(DomainWidget(null, WidgetType.CUSTOM_WEBVIEW, arguments_contact_middle,
                collapsed = false,
                active = true))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.MESSAGE_SERVICE))
        domWidgetList.add(DomainWidget.createWidget(WidgetType.FINDUS))

        dashboardDomain = DashboardDomain(DomainTab.CONTACTS, domWidgetList, false)
        domainList.add(dashboardDomain)

        return domainList
    }

    /**
     * Returns one UNAUTHORIZED tab built with true as third argument, holding BLOCK_CARD, FINDUS
     * and CURRENCY in that order; it uses none of the companion maps.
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
