/*
 * Supplies fixed layouts for this DashboardDomainState: three default domains and a one-domain
 * unauthorized set. All of them are built into new lists on each call, and the class has no fields
 * or shared state. It takes no constructor flag, so the output is the same for every instance.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

class DashboardDomainStateEikaCredit : DashboardDomainState {
    override fun getDefaultDomains(): List<DashboardDomain> {
        val domains = mutableListOf<DashboardDomain>()

        // PRODUCTS
        val pecs = mutableListOf<DomainWidget>()

        // PRODUCTS_EIKA_CREDIT is added with an empty widget list, so callers receive a domain
        // with zero widgets.
        domains.add(
                DashboardDomain(
                        DomainTab.PRODUCTS_EIKA_CREDIT,
                        pecs, false
                )
        )

        // DAY2DAY
        val d2dws = mutableListOf<DomainWidget>()

        // DAY_2_DAY holds ACCOUNT_LIST, BLOCK_CARD and EIKA_CAMPAIGN and has no
        // NEW_TRANSACTION_LIST entry.
        d2dws.add(DomainWidget.createWidget(WidgetType.ACCOUNT_LIST))
        d2dws.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        d2dws.add(DomainWidget.createWidget(WidgetType.EIKA_CAMPAIGN))

        domains.add(
                DashboardDomain(
                        DomainTab.DAY_2_DAY,
                        d2dws, true
                )
        )

        val tds = mutableListOf<DomainWidget>()
        // CONTACTS has a single widget, CONTACT_US.
        tds.add(DomainWidget.createWidget(WidgetType.CONTACT_US))
        domains.add(
                DashboardDomain(
                        DomainTab.CONTACTS,
                        tds, false
                )
        )

        return domains
    }

    /**
     * Returns one UNAUTHORIZED domain whose only widget is BLOCK_CARD.
     */
    override fun getUnathorizedDomains(): List<DashboardDomain> {
        val domains = mutableListOf<DashboardDomain>()

        val mdds = mutableListOf<DomainWidget>()
        mdds.add(DomainWidget.createWidget(WidgetType.BLOCK_CARD))
        domains.add(
                DashboardDomain(
                        DomainTab.UNAUTHORIZED,
                        mdds, true
                )
        )

        return domains
    }
}
