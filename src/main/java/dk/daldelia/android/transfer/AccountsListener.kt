/*
 * Handles the result of an accounts request by ignoring the result, then stopping the fragment and
 * hiding its progress indicator when done.
 */
package dk.daldelia.android.transfer

import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.account.model.AccountsResponse

class AccountsListener(private val wizard: AbstractTransferFragmentNoWizard) :
    AbstractResponseListener<AccountsResponse>(wizard) {
    public override fun done() {
        super.done()
        wizard.stopped()
        wizard.hideProgressIndicator()
    }

    public override fun success(result: AccountsResponse?) {}
}
