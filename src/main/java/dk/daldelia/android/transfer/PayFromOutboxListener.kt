/*
 * On success of a payment from the outbox it notifies the fragment's callback, which must be set;
 * when done it stops the fragment and hides its progress indicator.
 */
package dk.daldelia.android.transfer

import dk.daldelia.android.AbstractTransactionResponseListener
import dk.daldelia.android.model.StatusMessage

class PayFromOutboxListener(private val wizard: AbstractTransferFragmentNoWizard) :
    AbstractTransactionResponseListener(wizard) {
    public override fun success(result: StatusMessage) {
        val callback = wizard.callback!!
        callback.onPaymentOrTransferFromOutboxSucceeded()
    }

    public override fun done() {
        super.done()
        wizard.stopped()
        wizard.hideProgressIndicator()
    }
}
