/*
 * Hosts a paged transfer-editing flow. The companion builds launch intents, and the activity picks
 * one of two page adapters depending on whether the transfer is new. The new-transfer adapter
 * serves a fragment for each Page by ordinal and hides the two highest positions unless the
 * creditor-reference preference is on. The edit adapter serves only amount and date, by their
 * edit-mode positions. Both adapters register fragments through addPage, so getPage can later map
 * a fragment back to its Page. Reference text comes back through the listener callback and is
 * written into the shared transfer.
 */
package dk.daldelia.android.transfer

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.PreferenceUtils.PreferenceKeys
import dk.daldelia.android.account.WizardAccountFragment
import dk.daldelia.android.sharedpayment.AmountFragment
import dk.daldelia.android.sharedpayment.DateFragment
import dk.daldelia.android.sharedpayment.EditMode
import dk.daldelia.android.sharedpayment.MessageFragment
import dk.daldelia.android.transfer.AbstractTransferEditActivity.Page.*
import dk.daldelia.android.wizard.Mode
import java.util.Date

open class DKTransferEditActivity : AbstractTransferEditActivity(), TransferCreditorReferenceFragment.CreditorReferenceListener {

    companion object {
        /**
         * Creates an Intent for launching this activity with the given transfer, starting at the given page.
         */
        fun getLauncherIntent(context: Context?, transfer: TransferViewModel?, page: Page?): Intent {
            // Both overloads build an explicit intent for this class. They leave packing the
            // transfer, the start page and, in the second overload, the edit mode to the base
            // class's addExtras.
            val intent = Intent(context, DKTransferEditActivity::class.java)
            AbstractTransferEditActivity.addExtras(intent, transfer, page)
            return intent
        }

        fun getLauncherIntent(context: Context?, transfer: TransferViewModel?, page: Page?, mode: EditMode?): Intent {
            val intent = Intent(context, DKTransferEditActivity::class.java)
            AbstractTransferEditActivity.addExtras(intent, transfer, page, mode)
            return intent
        }
    }

    /**
     * Holds the number of Page values flagged isEditable, counted once per instance in the init
     * block below. The edit adapter reports this number as its page count.
     */
    private var editCount = 0

    init {
        for (page in Page.values()) {
            if (page.isEditable) {
                editCount++
            }
        }
    }

    override fun getTransferAdapter(): TransferAdapter {
        // isNew chooses the adapter: new transfers get a page for each field, while existing ones
        // get only amount and date.
        return if (this.isNew) (DKNewTransferAdapter()) else ((DKEditTransferAdapter()))
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    /**
     * Stores the text on whichever creditorResource property matches the field type. Nothing is
     * stored when creditorResource is null or when fieldType is null.
     */
    override fun onCreditorReferenceChanged(creditorReference: String?, fieldType: TransferCreditorReferenceFragment.FieldType?) {
        when (fieldType) {
            TransferCreditorReferenceFragment.FieldType.CREDITOR_REFERENCE -> this.transfer.creditorResource?.apply {
                this.creditorReference = creditorReference
            }
            TransferCreditorReferenceFragment.FieldType.END_TO_END -> this.transfer.creditorResource?.apply {
                this.endToEndReference = creditorReference
            }
            else-> Unit // Do Nothing
        }
    }

    /**
     * Adapter for new Transfers. Provides pages for edit of all fields.
     */
    inner class DKNewTransferAdapter : TransferAdapter() {

        override fun getItem(position: Int): Fragment {
            // Takes a local snapshot of the activity's transfer so every branch reads the same
            // object.
            val transfer = transfer
            return when (position) {
                SENDER_ACCOUNT.ordinal -> addPage(WizardAccountFragment.newInstance(transfer.senderAccountNo), SENDER_ACCOUNT)
                // A missing amount falls back to 0 here, and a missing transfer date falls back to
                // the current time in the next branch.
                AMOUNT.ordinal -> addPage(AmountFragment.newInstance(transfer?.amountAsLong ?: 0, transfer.senderAccountNo), AMOUNT)
                TRANSFER_DATE.ordinal -> addPage(DateFragment.newInstance(transfer.transferDate ?: Date()), TRANSFER_DATE)
                // Message length limits come from state, while the two reference pages below use
                // fixed limits from AbstractTransferFragment.
                SENDER_MESSAGE.ordinal -> addPage(MessageFragment.newInstance(transfer.senderMessage, getString(R.string.transfer_senderMessage_placeholder), state.getSenderMessageMaxLength(), true), SENDER_MESSAGE)
                RECEIVER_ACCOUNT.ordinal -> addPage(TransferReceiverAccountFragment.newInstance(transfer.receiverAccountNo, transfer.creditorName, transfer.senderAccountNo, Mode.Edit), RECEIVER_ACCOUNT)
                RECEIVER_MESSAGE.ordinal -> addPage(MessageFragment.newInstance(transfer.receiverMessage, getString(R.string.transfer_receiverMessage_placeholder), state.getReceiverMessageMaxLength(), true), RECEIVER_MESSAGE)
                CREDITOR_REFERENCE.ordinal -> addPage(TransferCreditorReferenceFragment.newInstance(transfer.creditorReference, getString(R.string.transfer_creditorReference_placeholder), AbstractTransferFragment.MAX_LENGTH_CREDITOR_REFERENCE, TransferCreditorReferenceFragment.FieldType.CREDITOR_REFERENCE), CREDITOR_REFERENCE)
                END_TO_END.ordinal -> addPage(TransferCreditorReferenceFragment.newInstance(transfer.endToEnd, getString(R.string.transfer_endToEndReference_placeholder), AbstractTransferFragment.MAX_LENGTH_END_TO_END, TransferCreditorReferenceFragment.FieldType.END_TO_END), END_TO_END)
                else -> throw IllegalStateException("Position %d is not supported".format(position))
            }
        }

        override fun getCount(): Int {
            // With the useCreditorReference preference off, which is the default here, the count
            // is two short of Page.values(), so the two highest positions are never requested. For
            // eight pages this returns 6 instead of 8.
            return if (PreferenceUtils.getBoolean(PreferenceKeys.useCreditorReference, false)) {
                Page.values().size
            } else {
                Page.values().size - 2
            }
        }

        /**
         * The last page is the one whose ordinal equals count - 1, so with a count of 6 it is
         * ordinal 5. A fragment that getPage cannot map returns null and is never treated as last.
         */
        override fun isLastFragment(fragment: Fragment): Boolean {
            return getPage(fragment)?.let {
                it.ordinal + 1 == count
            } ?: false
        }
    }

    /**
     * Adapter for existing Transfers in Edit mode. Only amount & date can be edited.
     */
    private inner class DKEditTransferAdapter : TransferAdapter() {

        /**
         * Positions are matched against editModePosition rather than ordinal, so amount and date
         * can sit at pager positions that differ from those in the new-transfer adapter. Any other
         * position throws.
         */
        override fun getItem(position: Int): Fragment {
            val transfer = transfer
            return when (position) {
                AMOUNT.editModePosition -> addPage(AmountFragment.newInstance(transfer?.amountAsLong ?: 0, transfer.senderAccountNo), AMOUNT)
                TRANSFER_DATE.editModePosition -> addPage(DateFragment.newInstance(transfer.transferDate ?: Date()), TRANSFER_DATE)
                else -> throw IllegalStateException("Position %d is not supported".format(position))
            }
        }

        /**
         * The count comes from the isEditable flags, while getItem serves only amount and date.
         * Any count above the positions getItem handles makes the pager request a position that
         * throws.
         */
        override fun getCount() = editCount

        /**
         * The date page ends the edit flow no matter what the count is.
         */
        override fun isLastFragment(fragment: Fragment) = getPage(fragment) == TRANSFER_DATE
    }
}
