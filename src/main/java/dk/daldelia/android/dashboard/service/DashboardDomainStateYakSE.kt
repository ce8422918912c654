/*
 * Sets out the tab layouts for one role as stateless builders: a three-tab signed-in dashboard and
 * a one-tab signed-out view, both created afresh on every call. The position of each entry in its
 * list follows the order of the add calls.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

/**
 * Role specific domains
 */
internal class DashboardDomainStateYakSE : DashboardDomainState {

    /**
     * Returns UNAUTHORIZED with BLOCK_CARD, FINDUS and CURRENCY. All three also appear in a
     * default tab: BLOCK_CARD and FINDUS in CONTACTS, and CURRENCY in PAYMENTS.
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
     * Returns PAYMENTS (5 widgets, with EINVOICE second), DAY_2_DAY (3) and CONTACTS (4), in that
     * order. No null entries are added.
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
        // This day-to-day tab has no CUSTODIES widget, so it holds 3 entries.
        day2dayWidgets.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        // Only this tab gets true as the third argument.
        domainList.add(
            DashboardDomain(
                DomainTab.DAY_2_DAY,
                day2dayWidgets,
                true
            )
        )

        // CONTACTS
        val contactsWidgets = mutableListOf<DomainWidget>()
        // This contact tab starts with BLOCK_CARD, ends with FINDUS and has no MESSAGE_SERVICE
        // widget, which leaves it with four entries.
        contactsWidgets.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        contactsWidgets.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))
        contactsWidgets.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))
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
