/*
 * Before a transfer goes to the parent's doTransfer or processOutboxRequest, clears its clearing
 * choice and upper-cases the creditor message. The three newInstance factories differ only in
 * which newArguments variant fills the arguments.
 */
package dk.daldelia.android.transfer

import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.sharedpayment.model.PaymentTransfer
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem
import java.util.Locale

public class SETransferFragment : AbstractTransferFragment() {
    override fun doTransfer(transfer: PaymentTransfer?) {
        // transfer!! throws on a null argument, unlike the no-wizard variant, which passes null
        // through.
        transfer!!.clearingChoice = null
        if (transfer.creditorResource?.message != null)
            // Upper-casing uses the device's default locale, so the result varies by locale; e.g.
            // in a Turkish locale "i" becomes "İ".
            transfer.creditorResource?.message = transfer.creditorResource?.message?.uppercase(Locale.getDefault())

        super.doTransfer(transfer)
    }

    override fun processOutboxRequest(transfer: TransferViewModel?) {
        // Same preparation as doTransfer, applied to an outbox request before the parent processes
        // it.
        transfer!!.clearingChoice = null

        if (transfer.creditorResource?.message != null)
            transfer.creditorResource?.message = transfer.creditorResource?.message?.uppercase(Locale.getDefault())

        super.processOutboxRequest(transfer)
    }

    public companion object {
        public fun newInstance(): SETransferFragment {
            val instance = SETransferFragment()
            instance.arguments = newArguments()
            return instance
        }

        public fun newInstance(accountNo: AccountImpl?): SETransferFragment {
            val instance = SETransferFragment()
            instance.arguments = newArguments(accountNo)
            return instance
        }

        public fun newInstance(outboxListItem: OutboxListItem?): SETransferFragment {
            val instance = SETransferFragment()
            instance.arguments = newArguments(outboxListItem)
            return instance
        }
    }
}
