/*
 * Builds the dashboard domains for this DashboardDomainState from DomainWidget.createWidget calls,
 * and the constructor flag mIsBusiness decides one entry in the PAYMENTS list. getDefaultDomains
 * returns four domains and getUnathorizedDomains returns one UNAUTHORIZED domain. Neither method
 * writes a field, so calls are independent and repeatable. Each call yields new lists, and only
 * DAY_2_DAY and UNAUTHORIZED pass true as the third DashboardDomain argument.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

class DashboardDomainStateEikaSmall(private val mIsBusiness: Boolean) : DashboardDomainState {

    override fun getDefaultDomains(): List<DashboardDomain> {
        val domains = mutableListOf<DashboardDomain>()

        // PRODUCTS
        val pdds = mutableListOf<DomainWidget>()

        // PRODUCTS is added with an empty widget list, so it reaches callers with zero widgets.
        domains.add(
                DashboardDomain(
                        DomainTab.PRODUCTS,
                        pdds, false
                )
        )

        // PAYMENTS
        val mdds = mutableListOf<DomainWidget>()
        mdds.add(DomainWidget.createWidget(WidgetType.PAYMENT))
        mdds.add(DomainWidget.createWidget(WidgetType.EPAYMENT))

        mdds.add(DomainWidget.createWidget(WidgetType.OUTBOX))
        // Business users get no SNAPCASH: mIsBusiness true gives 5 payment widgets, and false
        // gives 6, with SNAPCASH right after OUTBOX.
        if (!mIsBusiness) {
            mdds.add(DomainWidget.createWidget(WidgetType.SNAPCASH))
        }
        mdds.add(DomainWidget.createWidget(WidgetType.PAYMENT_AGREEMENTS))
        mdds.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        domains.add(
                DashboardDomain(
                        DomainTab.PAYMENTS,
                        mdds, false
                )
        )

        // DAY2DAY
        val d2dws = mutableListOf<DomainWidget>()

        d2dws.add(DomainWidget.createWidget(WidgetType.NEW_TRANSACTION_LIST))
        d2dws.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))

        // DAY_2_DAY holds four widgets, with EIKA_CAMPAIGN between ACCOUNT_LIST and
        // SPENDING_OVERVIEW.
        d2dws.add(DomainWidget.createWidget(WidgetType.EIKA_CAMPAIGN))
        d2dws.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        domains.add(
                DashboardDomain(
                        DomainTab.DAY_2_DAY,
                        d2dws, true
                )
        )

        val tds = mutableListOf<DomainWidget>()
        // CONTACTS has four widgets; it ends with MESSAGE_SERVICE and has no FINDUS entry.
        tds.add(DomainWidget.createWidget(WidgetType.CONTACT_US))
        tds.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))

        tds.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))
        tds.add(DomainWidget.createWidget(WidgetType.MESSAGE_SERVICE))


        domains.add(
                DashboardDomain(
                        DomainTab.CONTACTS,
                        tds, false
                )
        )

        return domains
    }

    /**
     * Returns one UNAUTHORIZED domain with CONTACT_US then CURRENCY; mIsBusiness is not read here.
     */
    override fun getUnathorizedDomains(): List<DashboardDomain> {
        val domains = mutableListOf<DashboardDomain>()

        // Unathorized domain
        val mdds = mutableListOf<DomainWidget>()
        mdds.add(DomainWidget.createWidget(WidgetType.CONTACT_US))
        mdds.add(DomainWidget.createWidget(WidgetType.CURRENCY))

        domains.add(
                DashboardDomain(
                        DomainTab.UNAUTHORIZED,
                        mdds, true
                )
        )

        return domains
    }
}
