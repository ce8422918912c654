/*
 * Makes the same changes as the wizard variant before delegating to the parent's doTransfer or
 * processOutboxRequest: it clears the clearing choice and upper-cases the creditor message in the
 * default locale. A null transfer is handed to the parent unchanged rather than throwing. The
 * companion factories pick the newArguments variant for no account, an account or an outbox item.
 */
package dk.daldelia.android.transfer

import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.sharedpayment.model.PaymentTransfer
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem
import java.util.Locale

public class SETransferFragmentNoWizard : AbstractTransferFragmentNoWizard() {
    override fun doTransfer(transfer: PaymentTransfer?) {
        if (transfer != null) {
            transfer.clearingChoice = null
        }
        // The message is rewritten only when the transfer, its creditor resource and the message
        // are all present; e.g. "rent may" becomes "RENT MAY".
        if (transfer != null && transfer.creditorResource != null && transfer.creditorResource?.message != null)
            transfer.creditorResource?.message = transfer.creditorResource?.message?.uppercase(Locale.getDefault())

        super.doTransfer(transfer)
    }

    override fun processOutboxRequest(transfer: TransferViewModel?) {
        if (transfer != null) {
            transfer.clearingChoice = null
        }
        // Same null-tolerant preparation as doTransfer, so an outbox request with no message
        // reaches the parent with only its clearing choice cleared.
        if (transfer != null && transfer.creditorResource != null && transfer.creditorResource?.message != null)
            transfer.creditorResource?.message = transfer.creditorResource?.message?.uppercase(Locale.getDefault())

        super.processOutboxRequest(transfer)
    }

    public companion object {
        public fun newInstance(): SETransferFragmentNoWizard {
            val instance = SETransferFragmentNoWizard()
            instance.arguments = newArguments()
            return instance
        }

        public fun newInstance(accountNo: AccountImpl?): SETransferFragmentNoWizard {
            val instance = SETransferFragmentNoWizard()
            instance.arguments = newArguments(accountNo)
            return instance
        }

        public fun newInstance(outboxListItem: OutboxListItem?): SETransferFragmentNoWizard {
            val instance = SETransferFragmentNoWizard()
            instance.arguments = newArguments(outboxListItem)
            return instance
        }
    }
}
