/*
 * Reuses the parent's default tabs and puts one extra widget at the front of the contact tab. The
 * constructor also fills a shared map with a title and a URL.
 */
package dk.daldelia.android.dashboard.service

import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType

/**
 * Role specific domains
 */
internal class DashboardDomainStateNorDirekte : DashboardDomainStateEika(false) {

    /**
     * arguments1 lives in the companion, so each new instance replaces the map that every instance
     * and reader sees.
     */
    init {
        arguments1 =  HashMap()
        arguments1?.apply {
            put(CUSTOM_TITLE_KEY, CUSTOM_TITLE_1)
            put(CUSTOM_URL_KEY, CUSTOM_URL_1)
        }
    }

    override fun getDefaultDomains(): List<DashboardDomain> {
        val defaultDomains = super.getDefaultDomains()!!

        for (domain in defaultDomains) {
            // Tabs are matched by their title resource, not by identity. Null entries are skipped,
            // and each matching tab gets the widget at index 0.
            if (domain?.domainTab?.titleResource == DomainTab.CONTACTS.titleResource) {
                domain.addDomainWidget(0, DomainWidget.createWidget(WidgetType.NORDIREKTE_CUSTOM))
            }
        }
        return defaultDomains
    }

    companion object {

        private const val CUSTOM_TITLE_KEY = "title"
        private const val CUSTOM_TITLE_1 = "Kontakt os"

        private const val CUSTOM_URL_KEY = "url"
        private const val CUSTOM_URL_1 = "https://www.bank-two.example/Om-oss/logg-inn-iframe"

        var arguments1: HashMap<String, Any?>? = null
    }
}
