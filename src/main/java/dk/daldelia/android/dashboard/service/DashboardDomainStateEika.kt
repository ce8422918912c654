/*
 * Builds the dashboard domains for this DashboardDomainState, and the constructor flag mIsBusiness
 * is the only input that changes the result. getDefaultDomains assembles four domains from
 * DomainWidget.createWidget calls and reads the flag once, in the PAYMENTS list, while
 * getUnathorizedDomains ignores it. Each call returns newly built lists. Because mIsBusiness is a
 * private val fixed at construction, repeated calls on one instance give the same layout. The
 * class is open, so a subclass may override either method.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

open class DashboardDomainStateEika(private val mIsBusiness: Boolean) : DashboardDomainState {
    /**
     * Returns PRODUCTS, PAYMENTS, DAY_2_DAY and CONTACTS in that order; only DAY_2_DAY gets true
     * as the third argument.
     */
    override fun getDefaultDomains() : List<DashboardDomain>{
        val domains = mutableListOf<DashboardDomain>()

        // PRODUCTS
        val pdds = mutableListOf<DomainWidget>()
        // PRODUCTS holds just the LOAN widget.
        pdds.add(DomainWidget.createWidget(WidgetType.LOAN))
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
        // SNAPCASH is left out for business users. With mIsBusiness true, PAYMENTS holds PAYMENT,
        // EPAYMENT, OUTBOX, PAYMENT_AGREEMENTS and CURRENCY (5 widgets); with false, SNAPCASH is
        // inserted fourth, giving 6.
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

        // DAY_2_DAY holds five widgets, with EIKA_CAMPAIGN and CREDITCARD between ACCOUNT_LIST and
        // SPENDING_OVERVIEW.
        d2dws.add(DomainWidget.createWidget(WidgetType.EIKA_CAMPAIGN))
	    d2dws.add(DomainWidget.createWidget(WidgetType.CREDITCARD))

        d2dws.add(DomainWidget.createWidget(WidgetType.SPENDING_OVERVIEW))

        domains.add(
                DashboardDomain(
                        DomainTab.DAY_2_DAY,
                        d2dws, true
                )
        )

        val tds = mutableListOf<DomainWidget>()
        tds.add(DomainWidget.createWidget(WidgetType.CONTACT_US))
        tds.add(DomainWidget.createWidget(WidgetType.MESSAGE_THREAD))

        tds.add(DomainWidget.createWidget(WidgetType.VIDEO_MEETING))
        tds.add(DomainWidget.createWidget(WidgetType.MESSAGE_SERVICE))
        tds.add(DomainWidget.createWidget(WidgetType.FINDUS))

        domains.add(
                DashboardDomain(
                        DomainTab.CONTACTS,
                        tds, false
                )
        )

        return domains
    }

    /**
     * Returns one UNAUTHORIZED domain with CONTACT_US, FINDUS and CURRENCY; mIsBusiness has no
     * effect here.
     */
    override fun getUnathorizedDomains() : List<DashboardDomain>{
        val domains = mutableListOf<DashboardDomain>()

        val mdds = mutableListOf<DomainWidget>()
        mdds.add(DomainWidget.createWidget(WidgetType.CONTACT_US))
        mdds.add(DomainWidget.createWidget(WidgetType.FINDUS))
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
