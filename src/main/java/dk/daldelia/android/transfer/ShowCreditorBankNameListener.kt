/*
 * Shows the bank name looked up for a creditor in the fragment's bank name text view, or shows the
 * network error message there instead. When done, it hides the receiver account progress bar. Both
 * views must be set, or the !! accesses throw.
 */
package dk.daldelia.android.transfer

import android.view.View
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.account.model.BankInfo
import dk.daldelia.android.integration.NetworkError

/** Listener for downloading bank-information.  */
class ShowCreditorBankNameListener(private val wizard: AbstractTransferFragmentNoWizard) :
    AbstractResponseListener<BankInfo>(wizard) {
    public override fun success(bankInfo: BankInfo?) {
        val bankNameTextviewInFragment = wizard.bankNameTextView!!
        // If bankInfo is null, null is passed as the text and the view is still made visible.
        bankNameTextviewInFragment.setText(bankInfo?.name)
        bankNameTextviewInFragment.setVisibility(View.VISIBLE)
    }

    public override fun error(networkError: NetworkError, result: BankInfo?) {
        val bankNameTextviewInFragment = wizard.bankNameTextView!!
        bankNameTextviewInFragment.setText(networkError.message)
        bankNameTextviewInFragment.setVisibility(View.VISIBLE)
    }

    /**
     * done does not call super.done(); it only hides the progress bar.
     */
    public override fun done() {
        val receiverAccountProgressBar =
            wizard.receiverAccountProgressBar!!
        receiverAccountProgressBar.setVisibility(View.GONE)
    }
}
