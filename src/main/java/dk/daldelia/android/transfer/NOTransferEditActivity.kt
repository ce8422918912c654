/*
 * Drives the page-by-page editor for a transfer. The activity gives its base class an adapter that
 * maps pager positions to fragments and tags each fragment with a Page value through addPage. A
 * new transfer reaches every page by its Page ordinal. An edited one reaches the amount and date
 * pages through editModePosition, while the message and receiver pages use the ordinal in both
 * modes. The companion builds the Intent that opens the editor for a transfer at a chosen starting
 * page.
 */
package dk.daldelia.android.transfer

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import dk.daldelia.android.account.WizardAccountFragment
import dk.daldelia.android.sharedpayment.AmountFragment
import dk.daldelia.android.sharedpayment.DateFragment
import dk.daldelia.android.sharedpayment.MessageFragment

import java.util.Date

class NOTransferEditActivity : AbstractTransferEditActivity() {

    override fun getTransferAdapter(): AbstractTransferEditActivity.TransferAdapter = NOTransferAdapter()

    private inner class NOTransferAdapter : AbstractTransferEditActivity.TransferAdapter() {
        override fun getCount(): Int {
            // Offers three fewer pages than Page declares; getItem throws for any position it has
            // no branch for, so this count and the branches below must stay in step.
            return Page.values().size - 3
        }

        override fun isLastFragment(fragment: Fragment): Boolean {
            // Marks the receiver account page as the final step; every other page counts as not
            // last.
            return getPage(fragment) === Page.RECEIVER_ACCOUNT
        }

        override fun getItem(position: Int): Fragment {
            val transfer = transfer

            if (isNew && position == Page.SENDER_ACCOUNT.ordinal) {
                return addPage(WizardAccountFragment.newInstance(transfer!!.senderAccountNo), Page.SENDER_ACCOUNT)
            } else if (isNew && position == Page.AMOUNT.ordinal || isEdit && Page.AMOUNT.editModePosition == position) {
                // Starts the amount at zero when the transfer has none.
                val amount = transfer?.amountAsLong ?: 0L
                return addPage(AmountFragment.newInstance(amount, transfer!!.senderAccountNo), Page.AMOUNT)
            } else if (isNew && position == Page.TRANSFER_DATE.ordinal || isEdit && Page.TRANSFER_DATE.editModePosition == position) {
                // Opens the date picker on today when no transfer date is set yet.
                val date = if (transfer!!.transferDate != null) transfer.transferDate else Date()
                return addPage(DateFragment.newInstance(date!!), Page.TRANSFER_DATE)
            } else if (position == Page.SENDER_MESSAGE.ordinal) {
                return addPage(MessageFragment.newInstance(
                        transfer!!.senderMessage,
                        getString(R.string.transfer_senderMessage_placeholder),
                        state.getSenderMessageMaxLength(),
                        true), Page.SENDER_MESSAGE)
            } else if (position == Page.RECEIVER_ACCOUNT.ordinal) {
                return addPage(
                        NOTransferReceiverAccountFragment.newInstance(
                                transfer!!.senderAccountNo,
                                transfer.receiverAccountNo,
                                WizardAccountFragment.AccountType.credit),
                        Page.RECEIVER_ACCOUNT)
            }
            // Any position that no branch above claims ends here, so a count larger than the
            // handled pages fails at once instead of showing an empty page.
            throw IllegalStateException(String.format("Position %d is not supported", position))
        }
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    companion object {

        fun getLauncherIntent(
                context: Context,
                transfer: TransferViewModel,
                page: AbstractTransferEditActivity.Page): Intent {
            val intent = Intent(context, NOTransferEditActivity::class.java)
            // The base class puts the transfer and the starting page on the intent for the new
            // activity to read.
            AbstractTransferEditActivity.addExtras(intent, transfer, page)
            return intent
        }
    }

}
