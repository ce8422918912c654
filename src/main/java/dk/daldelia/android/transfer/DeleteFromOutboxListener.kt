/*
 * On a successful deletion from the outbox it tells the fragment's callback, which must be set,
 * and when done it stops the fragment and hides progress.
 */
package dk.daldelia.android.transfer

import dk.daldelia.android.AbstractResponseListener

class DeleteFromOutboxListener(private val wizard: AbstractTransferFragmentNoWizard) :
    AbstractResponseListener<Void?>(wizard) {
    public override fun success(result: Void?) {
        val callback = wizard.callback!!
        callback.onDeletionFromOutboxSucceeded()
    }

    public override fun done() {
        super.done()
        wizard.stopped()
        wizard.hideProgressIndicator()
    }
}
