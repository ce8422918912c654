/*
 * Builds the fixed tab layouts for one role. getDefaultDomains returns three tabs of widgets for
 * the signed-in dashboard, and getUnathorizedDomains returns a single tab for the signed-out
 * state. Neither method keeps any state, and each call builds new lists, so they can be called in
 * any order and as often as needed. The order of the add calls sets both the order of the tabs and
 * the order of the widgets inside each tab.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

/**
 * Role specific domains
 */
internal class DashboardDomainStateNaeringsbanken : DashboardDomainState {

    /**
     * Returns PAYMENTS with 6 widgets, DAY_2_DAY with 3 and CONTACTS with 4, in that order. The
     * element type allows null, but no null entry is ever added here.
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

        // Of the three default tabs, only DAY_2_DAY passes true as the third argument; PAYMENTS
        // and CONTACTS pass false.
        domainList.add(
            DashboardDomain(
                DomainTab.DAY_2_DAY,
                day2dayWidgets,
                true
            )
        )

        // CONTACTS
        val contactsWidgets = mutableListOf<DomainWidget>()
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
     * Returns one UNAUTHORIZED tab holding BLOCK_CARD and then CURRENCY, built with true as the
     * third argument. CURRENCY therefore appears both here and in the PAYMENTS tab.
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
