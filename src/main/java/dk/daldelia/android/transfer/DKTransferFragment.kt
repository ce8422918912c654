/*
 * Adds factory methods and optional layout visibility on top of AbstractTransferFragment. Each
 * factory creates an instance and fills its arguments from the matching newArguments overload: for
 * no source, for an account, or for an outbox item. onCreateView lets the base class build the
 * view first. When the transfer configuration enables the currency fragment, it then makes the
 * currency and clearing layouts visible.
 */
package dk.daldelia.android.transfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem
import kotlin.jvm.JvmStatic

class DKTransferFragment : AbstractTransferFragment() {

    companion object {

        @JvmStatic
        fun newInstance(): DKTransferFragment {
            // The factory goes through arguments rather than constructor parameters because
            // Android keeps a fragment's arguments when the system recreates it.
            return DKTransferFragment().apply { arguments = AbstractTransferFragment.newArguments() }
        }

        @JvmStatic
        fun newInstance(accountNo: AccountImpl?): DKTransferFragment {
            return DKTransferFragment().apply { arguments = AbstractTransferFragment.newArguments(accountNo) }
        }

        /**
         * Creates a new DKTransferFragment based on an existing Outbox list item.
         *
         * @param outboxListItem An existing OutboxListItem
         * @return A TransferFragment. Must be added to an activity in order to function.
         */
        @JvmStatic
        fun newInstance(outboxListItem: OutboxListItem?): DKTransferFragment {
            return DKTransferFragment().apply { arguments = AbstractTransferFragment.newArguments(outboxListItem) }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = super.onCreateView(inflater, container, savedInstanceState)
        // The !! makes a missing configuration throw a NullPointerException during view creation.
        // When enableCurrencyFragment is false, both layouts keep whatever visibility the base
        // view gave them.
        val transferConfiguration = TransferConfigurationProvider.getTransferConfiguration()!!;
        if(transferConfiguration.enableCurrencyFragment()){
            view?.apply {
                findViewById<View>(R.id.transfer_currency_layout).visibility = View.VISIBLE
                view?.findViewById<View>(R.id.transfer_clearing_layout)?.visibility = View.VISIBLE
            }
        }
        return view;
    }

}
