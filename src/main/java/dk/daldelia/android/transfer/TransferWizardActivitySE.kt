/*
 * Configures the transfer wizard for the SE variant with separate message limits of 19 and 12
 * characters. It keeps every inherited page fragment and adds a final receiver message page.
 */
package dk.daldelia.android.transfer

import android.content.Context
import android.content.Intent

class TransferWizardActivitySE : AbstractTransferWizardActivity() {

    override val senderMessageMaxLength: Int = 19
    override val receiverMessageMaxLength: Int = 12

    /**
     * RECEIVER_MESSAGE is last, so the receiver message is edited after the receiver account.
     */
    override fun getPages(): Array<Page> =
        arrayOf(Page.SENDER_ACCOUNT, Page.AMOUNT, Page.TRANSFER_DATE, Page.SENDER_MESSAGE, Page.RECEIVER_ACCOUNT,
            Page.RECEIVER_MESSAGE)

    companion object {
        fun getLauncherIntent(context: Context, transfer: TransferViewModel?, page: Page?) =
            Intent(context, TransferWizardActivitySE::class.java).apply {
                putExtras(newArguments(transfer, page))
            }
    }
}
