/*
 * Supplies the amount step of the quick transfer wizard on top of the shared amount fragment, with
 * the source account passed in its arguments.
 */
package dk.daldelia.android.transfer

import android.os.Bundle
import android.widget.TextView
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.sharedpayment.AbstractAmountFragment
import dk.daldelia.android.wizard.NavigationButtonHandling

class QuickTransferAmount : AbstractAmountFragment() {

    override fun onCreateView(savedInstanceState: Bundle?) {
        val statusText = requireView().findViewById<TextView>(R.id.statusText)
        statusText.setText(R.string.transfer_wizard_remainingAmount_label)
    }

    override fun initializeNavigation() {
        // Wires the wizard-style navigation buttons of this view to the navigation listener.
        NavigationButtonHandling.newWizardStyle(view, this, navigationListener)
    }

    override fun changed() {}

    /**
     * Only a strictly positive amount counts as valid; zero and negative amounts do not.
     */
    override fun isValid(): Boolean = numericAmount > 0

    companion object {

        /**
         * Creates new instance of a [QuickTransferAmount] to be used with a [androidx.viewpager.widget.ViewPager]
         *
         * @param fromAccount Source account from which to withdraw
         * @return new instance
         */
        fun newInstance(fromAccount: Account): QuickTransferAmount {
            val fragment = QuickTransferAmount()
            fragment.arguments = AbstractAmountFragment.newArguments(fromAccount)
            return fragment
        }
    }
}
