/*
 * Adds factory methods and optional layout visibility on top of AbstractTransferFragmentNoWizard.
 * The three factories fill the arguments from the base class's newArguments overloads: for no
 * source, for an account, or for an outbox item. onCreateView lets the base class build the view,
 * then reveals the currency and clearing layouts when the transfer configuration enables the
 * currency fragment.
 */
package dk.daldelia.android.transfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem

class DKTransferFragmentNoWizard : AbstractTransferFragmentNoWizard() {

    companion object {
        fun newInstance(): DKTransferFragmentNoWizard {
            // The factory goes through arguments so the values survive when Android recreates the
            // fragment.
            return DKTransferFragmentNoWizard().apply { arguments = AbstractTransferFragmentNoWizard.newArguments() }
        }

        fun newInstance(accountNo: AccountImpl?): DKTransferFragmentNoWizard {
            return DKTransferFragmentNoWizard().apply { arguments = AbstractTransferFragmentNoWizard.newArguments(accountNo) }
        }

        /**
         * Creates a new DKTransferFragmentNoWizard based on an existing Outbox list item.
         *
         * @param outboxListItem An existing OutboxListItem
         * @return A TransferFragmentNoWizard. Must be added to an activity in order to function.
         */
        fun newInstance(outboxListItem: OutboxListItem?): DKTransferFragmentNoWizard {
            return DKTransferFragmentNoWizard().apply { arguments = AbstractTransferFragmentNoWizard.newArguments(outboxListItem) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The !! throws if no configuration is available. The safe calls below skip any layout
        // missing from the inflated view, and a null view is returned unchanged.
        val transferConfiguration = TransferConfigurationProvider.getTransferConfiguration()!!;
        if(transferConfiguration.enableCurrencyFragment()){
            view?.findViewById<View?>(R.id.transfer_currency_layout)?.visibility = View.VISIBLE
            view?.findViewById<View?>(R.id.transfer_clearing_layout)?.visibility = View.VISIBLE
        }
        return view
    }
}
