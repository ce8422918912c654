/*
 * Drives a multi-page wizard for entering a transfer, keeping every entered value in a shared
 * TransferViewModel dataset. The adapter builds each page's fragment from the dataset's current
 * values, and the listener callbacks write the user's edits back into that same dataset. Choosing
 * a sender account stores it on the debtor resource and pushes it into the amount and
 * receiver-account pages that are already registered. Several selection callbacks then advance the
 * wizard with nextPage. Concrete subclasses supply only the message length limits.
 */
package dk.daldelia.android.transfer

import android.text.format.DateUtils
import android.util.Log

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import dk.daldelia.android.EditDoneInterface
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.account.WizardAccountFragment
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.sharedpayment.AbstractAmountFragment
import dk.daldelia.android.sharedpayment.AbstractDateFragment
import dk.daldelia.android.sharedpayment.AmountFragment
import dk.daldelia.android.sharedpayment.DateFragment
import dk.daldelia.android.sharedpayment.MessageFragment
import dk.daldelia.android.sharedpayment.wizard.AbstractWizardFormActivity
import dk.daldelia.android.wizard.AbstractTextFragment
import dk.daldelia.android.wizard.Mode

import java.util.Date

import org.joda.time.LocalDate

abstract class AbstractTransferWizardActivity :
    AbstractWizardFormActivity<TransferViewModel, Page>(),
    WizardAccountFragment.OnAccountSelectedListener,
    EditDoneInterface,
    AbstractAmountFragment.OnAmountChangedListener,
    AbstractDateFragment.OnDateChangedListener,
    AbstractTextFragment.Callback,
    AbstractTransferReceiverAccountFragment.OnReceiverAccountListener {
    /**
     * Length limit passed to the sender message page when the adapter builds it.
     */
    protected abstract val senderMessageMaxLength: Int

    /**
     * Length limit passed to the receiver message page when the adapter builds it.
     */
    protected abstract val receiverMessageMaxLength: Int

    /**
     * The wizard is offered only when the service configuration reports transfers as enabled.
     */
    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return configuration.isTransfer
    }

    @StringRes override fun getTitleId(): Int {
        return R.string.transfer_title
    }

    override fun onCreateNewAdapter(): AbstractEditFormAdapter {
        return EditFormAdapter(supportFragmentManager)
    }

    /**
     * Stores the account, or null, and its id on the debtor resource, and returns early for null
     * so no page is touched. For a real account, only pages already registered are updated here:
     * the amount page learns the account, and an existing amount is converted to the account's
     * currency. A null amount stays null until onAmountChanged creates one.
     */
    override fun onInitialized(account: AccountImpl?) {
        val paymentResource = dataset!!.debtorResource
        paymentResource?.account = account
        dataset!!.debtorResource?.id = account?.id
        if (account == null) return

        val amountFragment = getRegisteredPage(Page.AMOUNT)
        if (amountFragment != null) {
            (amountFragment as AmountFragment).setAccount(account)
            if (dataset!!.amount != null) {
                dataset!!.amount = dataset!!.amount?.changeCurrency(account.currency)
            }
        }
        val receiverAccountFragment = getRegisteredPage(Page.RECEIVER_ACCOUNT)
        if (receiverAccountFragment != null) {
            (receiverAccountFragment as TransferReceiverAccountFragment).setSenderAccount(
                account.id
            )
        }
    }

    @StringRes
    override fun getSubTitleId(page: Page?): Int {
        // A null page falls back to the sender-account title, so a subtitle is always resolved.
        return page?.titleId ?: Page.SENDER_ACCOUNT.titleId
    }

    /**
     * A user's account choice goes through the same updates as initialization, then moves on to
     * the next page.
     */
    override fun onChanged(account: AccountImpl?) {
        onInitialized(account)
        nextPage()
    }

    /**
     * Only the value is changed when an amount exists, so the currency set in onInitialized is
     * kept. The first entry creates a default amount instead.
     */
    override fun onAmountChanged(amount: Long, valid: Boolean) {
        if (dataset!!.amount != null) {
            val newAmount = dataset!!.amount?.changeValue(amount)
            dataset!!.amount = newAmount
        } else {
            dataset!!.amount = Amount.createDefaultAmount(amount)
        }
    }

    override fun onChanged(date: LocalDate, valid: Boolean) {
        // Today is stored as null and any other day as the date itself. For example, picking the
        // current day gives null, and picking tomorrow stores tomorrow's LocalDate.
        dataset!!.paymentDate = if (DateUtils.isToday(date.toDate().time)) null else date
    }

    /**
     * The fragment is mapped back to its page, and only the two message pages write into the
     * dataset; any other page is just logged.
     */
    override fun onTextChanged(fragment: AbstractTextFragment, value: String, valid: Boolean) {
        val page = getPage(fragment)

        when (page) {
            Page.SENDER_MESSAGE -> dataset!!.debtorResource?.message = value
            Page.RECEIVER_MESSAGE -> dataset!!.creditorResource?.message = value
            else -> {
                Log.e(TAG, "Cannot find fragment in onTextChanged")
            }
        }
    }

    override fun onTextSelected(fragment: AbstractTextFragment, value: String, primary: Boolean) {
        // The text is written before navigating, so the dataset already holds it when the next
        // page or the edit-done handling runs.
        onTextChanged(fragment, value, true)

        if (primary) {
            nextPage()
        } else {
            onEditDoneOrNext()
        }
    }

    override fun onReceiverAccountSelected(account: String?, creditorName: String?) {
        // This clears creditorName, so the name from the selection has to be assigned after it,
        // not before.
        onReceiverAccountChanged(account)
        dataset!!.creditorName = creditorName
        nextPage()
    }

    override fun onReceiverAccountChanged(account: String?) {
        // A typed account change drops any name that came from an earlier selection. The id is
        // stored in the formatter's API form.
        dataset!!.creditorName = null
        dataset!!.creditorResource?.id =
            MobilebankConfiguration.getInstance().accountIdFormatter.formatAccountIdForApi(
                account
            )
    }

    /**
     * Inner, so the page builders can read the activity's dataset and length limits; open, so
     * subclasses can extend it.
     */
    protected open inner class EditFormAdapter(fragmentManager: FragmentManager) :
        AbstractWizardFormActivity<TransferViewModel, Page>.AbstractEditFormAdapter(
            fragmentManager
        ) {

        /**
         * Returns a new fragment on each call, seeded from the dataset. The amount defaults to 0
         * and the date defaults to the current time. Unlisted pages yield null.
         */
        override fun getFragment(page: Page?): Fragment? {
            return when (page) {
                Page.SENDER_ACCOUNT -> WizardAccountFragment.newInstance(dataset!!.senderAccountNo)
                Page.AMOUNT -> AmountFragment.newInstance(
                    dataset?.amountAsLong ?: 0L,
                    dataset!!.senderAccountNo
                )
                Page.TRANSFER_DATE -> DateFragment.newInstance(
                    dataset!!.transferDate ?: Date()
                )
                Page.SENDER_MESSAGE -> MessageFragment.newInstance(
                    dataset!!.senderMessage,
                    getString(R.string.transfer_senderMessage_placeholder),
                    senderMessageMaxLength,
                    true
                )
                Page.RECEIVER_ACCOUNT -> TransferReceiverAccountFragment.newInstance(
                    dataset!!.receiverAccountNo,
                    dataset!!.creditorName,
                    dataset!!.senderAccountNo,
                    Mode.Edit
                )
                Page.RECEIVER_MESSAGE -> MessageFragment.newInstance(
                    dataset!!.receiverMessage,
                    getString(R.string.transfer_receiverMessage_placeholder),
                    receiverMessageMaxLength,
                    true
                )
                // Creditor reference and end-to-end share one fragment class and differ only by
                // value, placeholder, length limit and FieldType.
                Page.CREDITOR_REFERENCE -> TransferCreditorReferenceFragment.newInstance(
                    dataset!!.creditorReference,
                    getString(R.string.transfer_creditorReference_placeholder),
                    AbstractTransferFragment.MAX_LENGTH_CREDITOR_REFERENCE,
                    TransferCreditorReferenceFragment.FieldType.CREDITOR_REFERENCE
                )
                Page.END_TO_END -> TransferCreditorReferenceFragment.newInstance(
                    dataset!!.endToEnd,
                    getString(R.string.transfer_endToEndReference_placeholder),
                    AbstractTransferFragment.MAX_LENGTH_END_TO_END,
                    TransferCreditorReferenceFragment.FieldType.END_TO_END
                )
                else -> null
            }
        }
    }

    companion object {
        /**
         * Tag for the error logged when a text callback comes from an unknown page.
         */
        private val TAG = "AbstractTransferEdit"
    }
}
