/*
 * Configures the transfer wizard for the NO variant. Sender and receiver messages are capped at 20
 * characters, and five pages run from the sender account to the receiver account. The receiver
 * account page gets its own fragment, while every other page falls back to the inherited adapter.
 * Callers start the activity through the companion's launcher intent.
 */
package dk.daldelia.android.transfer

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import dk.daldelia.android.account.WizardAccountFragment
import dk.daldelia.android.sharedpayment.wizard.AbstractWizardFormActivity

class TransferWizardActivityNO : AbstractTransferWizardActivity() {

    override val senderMessageMaxLength: Int = 20
    override val receiverMessageMaxLength: Int = 20

    /**
     * Unlike the SE list, this one has no RECEIVER_MESSAGE page, even though a receiver message
     * limit is still declared above.
     */
    override fun getPages(): Array<Page> =
        arrayOf(Page.SENDER_ACCOUNT, Page.AMOUNT, Page.TRANSFER_DATE, Page.SENDER_MESSAGE, Page.RECEIVER_ACCOUNT)

    override fun onCreateNewAdapter(): AbstractWizardFormActivity<TransferViewModel, Page>.AbstractEditFormAdapter {
        return object : AbstractTransferWizardActivity.EditFormAdapter(supportFragmentManager) {
            // The receiver account page uses the Norwegian-specific account fragment
            override fun getFragment(page: Page?): Fragment? = when (page) {
                // The safe calls on dataset mean a null dataset passes null for both account
                // numbers to newInstance.
                Page.RECEIVER_ACCOUNT -> NOTransferReceiverAccountFragment.newInstance(dataset?.senderAccountNo,
                    dataset?.receiverAccountNo, WizardAccountFragment.AccountType.credit)
                else -> super.getFragment(page)
            }
        }
    }

    companion object {
        /**
         * Both arguments are nullable and are handed unchanged to newArguments, whose bundle
         * becomes the intent's extras.
         */
        fun getLauncherIntent(context: Context, transfer: TransferViewModel?, page: Page?) =
            Intent(context, TransferWizardActivityNO::class.java).apply {
                putExtras(newArguments(transfer, page))
            }
    }
}
