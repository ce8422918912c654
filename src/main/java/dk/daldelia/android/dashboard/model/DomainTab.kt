/*
 * Fixed set of dashboard tabs. Each constant ties a title string and an icon drawable to the tab
 * and picks the fragment that shows its content.
 */
package dk.daldelia.android.dashboard.model

import androidx.fragment.app.Fragment
import dk.daldelia.android.dashboard.DomainFragment
import dk.daldelia.android.dashboard.DomainFragmentEika
import dk.daldelia.android.dashboard.R

enum class DomainTab(val titleResource: Int, val iconResource: Int) {
    INVESTMENT(R.string.dashboard_investment_tab_title, R.drawable.linechart),
    PAYMENTS(R.string.dashboard_payments_tab_title, R.drawable.fremtidige_bevaegelser),
    DAY_2_DAY(R.string.dashboard_day2day_tab_title, R.drawable.accounts),
    CONTACTS(R.string.dashboard_contact_tab_title, R.drawable.mail),
    UNAUTHORIZED(R.string.dashboard_unauthorized_tab_title, R.drawable.icon_locked_49),
    BLOCK_CARD(R.string.dashboard_blockcard_tab_title, R.drawable.mail),
    PRODUCTS(R.string.dashboard_products_tab_title, R.drawable.products),
    PRODUCTS_EIKA_CREDIT(R.string.dashboard_products_eikacredit_tab_title, R.drawable.products);

    /**
     * Both product tabs get their fragment from the alternate fragment class. Every other tab,
     * including UNAUTHORIZED and BLOCK_CARD, gets a DomainFragment, and each one is built for the
     * given position.
     */
    fun getDomainFragmentInstance(position: Int): Fragment {
        return when (this) {
            PRODUCTS -> DomainFragmentEika.getInstance(position)
            PRODUCTS_EIKA_CREDIT -> DomainFragmentEika.getInstance(position)
            else -> DomainFragment.getInstance(position)
        }
    }

}
