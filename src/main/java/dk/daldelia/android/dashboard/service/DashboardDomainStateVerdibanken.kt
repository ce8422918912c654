/*
 * Produces the fixed tab layouts for one role without keeping any state. getDefaultDomains gives
 * three signed-in tabs and getUnathorizedDomains gives one signed-out tab, and each call returns
 * new lists. Tab order and widget order follow the order of the add calls, so reordering those
 * calls changes what the dashboard shows first.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

/**
 * Role specific domains
 */
internal class DashboardDomainStateVerdibanken : DashboardDomainState {

    /**
     * Returns PAYMENTS with 6 widgets (SNAPCASH is fourth), DAY_2_DAY with 3 and CONTACTS with 4.
     * The list is typed as nullable, but every entry added is non-null.
     */
    override fun getDefaultDomains(): List<DashboardDomain?> {

        val domainList = mutableListOf<DashboardDomain?>()

        // PAYMENTS
        val paymentsWidgets = mutableListOf<DomainWidget>()
        paymentsWidgets.add(DomainWidget.createWidget(WidgetType.PAYMENT))
        paymentsWidgets.add(DomainWidget.createWidget(WidgetType.EPAYMENT))
        paymentsWidgets.add(DomainWidget.createWidget(WidgetType.OUTBOX))
        paymentsWidgets.add(DomainWidget.createWidget(WidgetType.SNAPCASH))
        paymentsWidgets.add(DomainWidget.createWidget(WidgetType.PAYMENT_AGREEMENTS))
        paymentsWidgets.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        domainList.add(
            DashboardDomain(
                DomainTab.PAYMENTS,
                paymentsWidgets,
                false
            )
        )

        // DAY-2-DAY
        val day2dayWidgets = mutableListOf<DomainWidget>()
        day2dayWidgets.add(DomainWidget.createWidget(WidgetType.NEW_TRANSACTION_LIST))
        day2dayWidgets.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))
        day2dayWidgets.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        // DAY_2_DAY is the only tab created with true as the third argument; PAYMENTS and CONTACTS
        // use false.
        domainList.add(
            DashboardDomain(
                DomainTab.DAY_2_DAY,
                day2dayWidgets,
                true
            )
        )

        // CONTACTS
        val contactsWidgets = mutableListOf<DomainWidget>()
        // The contact tab starts with WALLET, followed by MESSAGE_THREAD, VIDEO_MEETING and
        // MESSAGE_SERVICE.
        contactsWidgets.add(DomainWidget.createWidget(WidgetType.WALLET))
        contactsWidgets.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))
        contactsWidgets.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))
        contactsWidgets.add(DomainWidget.createWidget(WidgetType.MESSAGE_SERVICE))

        domainList.add(
            DashboardDomain(
                DomainTab.CONTACTS,
                contactsWidgets,
                false
            )
        )

        return domainList
    }

    /**
     * Returns one UNAUTHORIZED tab with BLOCK_CARD and then CURRENCY, built with true as the third
     * argument. CURRENCY is therefore listed both here and in PAYMENTS.
     */
    override fun getUnathorizedDomains(): List<DashboardDomain?> {
        // UNAUTHORIZED
        val domainUnathorizedList = mutableListOf<DashboardDomain?>()
        val unauthorizedWidgets = mutableListOf<DomainWidget>()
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
}
