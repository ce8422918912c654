/*
 * Builds the fixed dashboard layouts: PAYMENTS, DAY_2_DAY and CONTACTS tabs for a logged-in user,
 * and one UNAUTHORIZED tab otherwise. DashboardDomainService takes getDefaultDomains as the base
 * that saved widget settings are merged into, and shows getUnathorizedDomains while nobody is
 * logged in. Tabs and widgets appear in the order they are added here.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

class DashboardDomainStateBrabank : DashboardDomainState {
    /**
     * New lists are built on each call, so every load or merge in DashboardDomainService starts
     * from this layout and not from one edited by an earlier merge.
     */
    override fun getDefaultDomains(): List<DashboardDomain> {
            val domains: MutableList<DashboardDomain> = ArrayList()

            val paymentsWidgets: MutableList<DomainWidget> = ArrayList()
            paymentsWidgets.add(DomainWidget.createWidget(WidgetType.PAYMENT))
            paymentsWidgets.add(DomainWidget.createWidget(WidgetType.OUTBOX))
            paymentsWidgets.add(DomainWidget.createWidget(WidgetType.SNAPCASH))
            paymentsWidgets.add(DomainWidget.createWidget(WidgetType.PAYMENT_AGREEMENTS))
            paymentsWidgets.add(DomainWidget.createWidget(WidgetType.CURRENCY))
            domains.add(DashboardDomain(DomainTab.PAYMENTS, paymentsWidgets, false))

            val dayToDayWidgets: MutableList<DomainWidget> = ArrayList()
            // This widget decides where saved ACCOUNT_TRANSACTION widgets go during the merge:
            // they are inserted at its index, 0 here. A tab without it, such as PAYMENTS, receives
            // none.
            dayToDayWidgets.add(DomainWidget.createWidget(WidgetType.NEW_TRANSACTION_LIST))
            dayToDayWidgets.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))
            dayToDayWidgets.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))
            domains.add(
                DashboardDomain(
                    DomainTab.DAY_2_DAY,
                    dayToDayWidgets,
                    true
                )
            )

            val contactsWidgets: MutableList<DomainWidget> = ArrayList()
            contactsWidgets.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
            contactsWidgets.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))
            contactsWidgets.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))
            contactsWidgets.add(DomainWidget.createWidget(WidgetType.MESSAGE_SERVICE))
            domains.add(
                DashboardDomain(
                    DomainTab.CONTACTS,
                    contactsWidgets,
                    false
                )
            )

            return domains
        }

    /**
     * Returned by dashboardDomains while logged out; this layout is never read from or merged with
     * a saved file.
     */
    override fun getUnathorizedDomains(): List<DashboardDomain> {
            val domains: MutableList<DashboardDomain> = ArrayList()

            val contactsWidgets: MutableList<DomainWidget> = ArrayList()
            contactsWidgets.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
            contactsWidgets.add(DomainWidget.createWidget(WidgetType.CURRENCY))
            domains.add(
                DashboardDomain(
                    DomainTab.UNAUTHORIZED,
                    contactsWidgets,
                    true
                )
            )

            return domains
        }
}
