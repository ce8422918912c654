/*
 * Builds the tab layouts for a role whose dashboard mixes standard widgets with two web-view
 * widgets, each configured by a title and URL map. The constructor fills the two shared maps in
 * the companion. getDefaultDomains then hands those same map references to the web-view widgets,
 * so an instance must be constructed before the layouts are built. The default dashboard has three
 * tabs, the third being BLOCK_CARD rather than a contact tab, and the signed-out view has one tab.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

/**
 * Role specific domains
 */
internal class DashboardDomainStateStorebrand: DashboardDomainState {

    /**
     * Both maps are companion fields, so each new instance replaces them for every reader. Each
     * map holds a title under the "title" key and a URL under the "url" key.
     */
    init {
        arguments1 =  HashMap()
        arguments1?.apply {
            put(CUSTOM_TITLE_KEY, CUSTOM_TITLE_1)
            put(CUSTOM_URL_KEY, CUSTOM_URL_1)
        }
        arguments2 =  HashMap()
        arguments2?.apply {
            put(CUSTOM_TITLE_KEY, CUSTOM_TITLE_2)
            put(CUSTOM_URL_KEY, CUSTOM_URL_2)
        }
    }

    /**
     * Returns PAYMENTS with 7 widgets (the web view is sixth, just before CURRENCY), DAY_2_DAY
     * with 4 widgets (the web view is third) and BLOCK_CARD with 1 widget.
     */
    override fun getDefaultDomains(): List<DashboardDomain?> {
        val domainList = mutableListOf<DashboardDomain?>()

        // PAYMENTS
        val paymentWidgets = mutableListOf<DomainWidget>()
        paymentWidgets.add(DomainWidget.createWidget(WidgetType.PAYMENT))
        paymentWidgets.add(DomainWidget.createWidget(WidgetType.EPAYMENT))
        paymentWidgets.add(DomainWidget.createWidget(WidgetType.OUTBOX))
        paymentWidgets.add(DomainWidget.createWidget(WidgetType.SNAPCASH))
        paymentWidgets.add(DomainWidget.createWidget(WidgetType.PAYMENT_AGREEMENTS))
        // This is built directly, not through createWidget, so that it can carry the title and URL
        // arguments. It has no id, starts expanded and is active.
        paymentWidgets.add(
            DomainWidget(
                null,
                WidgetType.CUSTOM_WEBVIEW,
                arguments1,
                collapsed = false,
                active = true
            )
        )
        paymentWidgets.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        domainList.add(
            DashboardDomain(
                DomainTab.PAYMENTS,
                paymentWidgets,
                false
            )
        )

        // DAY-2-DAY
        val dayDomainWidgets = mutableListOf<DomainWidget>()
        dayDomainWidgets.add(DomainWidget.createWidget(WidgetType.NEW_TRANSACTION_LIST))
        dayDomainWidgets.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))
        // Built the same direct way as the web view in PAYMENTS, but with arguments2, so this
        // widget gets the second title and URL.
        dayDomainWidgets.add(DomainWidget(
            null,
            WidgetType.CUSTOM_WEBVIEW,
            arguments2,
            collapsed = false,
            active = true))
        dayDomainWidgets.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        domainList.add(
            DashboardDomain(
                DomainTab.DAY_2_DAY,
                dayDomainWidgets,
                true
            )
        )

        // BLOCK CARD
        val cardDomainWidgets = mutableListOf<DomainWidget>()
        // The BLOCK_CARD tab holds only the WALLET widget and passes false as the third argument,
        // like PAYMENTS; only DAY_2_DAY passes true.
        cardDomainWidgets.add(DomainWidget.createWidget(WidgetType.WALLET))
        domainList.add(
            DashboardDomain(
                DomainTab.BLOCK_CARD,
                cardDomainWidgets,
                false
            )
        )

        return domainList
    }

    override fun getUnathorizedDomains(): List<DashboardDomain?> {
        // UNAUTHORIZED
        val domainUnathorizedList = mutableListOf<DashboardDomain?>()
        val unauthorizedWidgets = mutableListOf<DomainWidget>()
        // The signed-out tab lists BLOCK_CARD and then CURRENCY, the same as the other roles that
        // have no FINDUS widget.
        unauthorizedWidgets.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        unauthorizedWidgets.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        domainUnathorizedList.add(
            DashboardDomain(
                DomainTab.UNAUTHORIZED,
                unauthorizedWidgets,
                true
            )
        )
        return domainUnathorizedList
    }

    companion object {

        private const val CUSTOM_TITLE_KEY = "title"
        private const val CUSTOM_TITLE_1 = "#skal bare..."
        private const val CUSTOM_TITLE_2 = "Visste du at..."

        private const val CUSTOM_URL_KEY = "url"
        private const val CUSTOM_URL_1 = "https://www.bank-one.example/privat/bank-og-lan/mobilbankapp/_window/mobilbankapp"
        private const val CUSTOM_URL_2 = "https://www.bank-one.example/privat/bank-og-lan/mobilbankapp2/_window/mobilbankapp2"

        /**
         * Both maps are typed HashMap<String, Any>? and stay null until the first instance is
         * constructed.
         */
        var arguments1: HashMap<String, Any>? = null
        var arguments2: HashMap<String, Any>? = null
    }
}
