/*
 * Defines the tab layouts for one role: a three-tab default dashboard and a single-tab signed-out
 * view. Both are rebuilt as fresh lists on every call, and no state is stored between calls. The
 * sequence of add calls sets the tab order and the widget order inside each tab.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

internal class DashboardDomainStateSE : DashboardDomainState {

    /**
     * Returns one UNAUTHORIZED tab with BLOCK_CARD, FINDUS and CURRENCY, in that order. BLOCK_CARD
     * and FINDUS also appear in the CONTACTS tab, and CURRENCY also appears in PAYMENTS.
     */
    override fun getUnathorizedDomains(): List<DashboardDomain?> {
        // UNAUTHORIZED
        val domainUnathorizedList = mutableListOf<DashboardDomain?>()
        val unauthorizedWidgets = mutableListOf<DomainWidget>()
        unauthorizedWidgets.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        unauthorizedWidgets.add(DomainWidget.createWidget(WidgetType.FINDUS))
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

    /**
     * Returns PAYMENTS (5 widgets), DAY_2_DAY (4) and CONTACTS (5). This role has EINVOICE where
     * several other roles have EPAYMENT, and it has no SNAPCASH.
     */
    override fun getDefaultDomains(): List<DashboardDomain?> {
        val domainList = mutableListOf<DashboardDomain?>()

        // PAYMENTS
        val paymentWidgets = mutableListOf<DomainWidget>()
        paymentWidgets.add(DomainWidget.createWidget(WidgetType.PAYMENT))
        paymentWidgets.add(DomainWidget.createWidget(WidgetType.EINVOICE))
        paymentWidgets.add(DomainWidget.createWidget(WidgetType.OUTBOX))
        paymentWidgets.add(DomainWidget.createWidget(WidgetType.PAYMENT_AGREEMENTS))
        paymentWidgets.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        domainList.add(
            DashboardDomain(
                DomainTab.PAYMENTS,
                paymentWidgets,
                false
            )
        )

        // DAY-2-DAY
        val day2dayWidgets = mutableListOf<DomainWidget>()
        day2dayWidgets.add(DomainWidget.createWidget(WidgetType.NEW_TRANSACTION_LIST))
        day2dayWidgets.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))
        // CUSTODIES is the third of four widgets, between the account list and the spending
        // overview.
        day2dayWidgets.add(DomainWidget.createWidget(WidgetType.CUSTODIES))
        day2dayWidgets.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        // DAY_2_DAY is the only default tab built with true as the third argument.
        domainList.add(
            DashboardDomain(
                DomainTab.DAY_2_DAY,
                day2dayWidgets,
                true
            )
        )

        // CONTACTS
        val contactsWidgets = mutableListOf<DomainWidget>()
        // Here the contact tab starts with BLOCK_CARD rather than WALLET and ends with FINDUS.
        contactsWidgets.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        contactsWidgets.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))
        contactsWidgets.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))
        contactsWidgets.add(DomainWidget.createWidget(WidgetType.MESSAGE_SERVICE))
        contactsWidgets.add(DomainWidget.createWidget(WidgetType.FINDUS))

        domainList.add(
            DashboardDomain(
                DomainTab.CONTACTS,
                contactsWidgets,
                false
            )
        )

        return domainList
    }
}
