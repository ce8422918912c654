/*
 * Shows the confirmation step of the quick transfer: the source and destination accounts from its
 * arguments, plus the amount and own text that the activity pushes in through setAmount and
 * setOwnText. Both values are kept in fields and in the saved state, so onActivityCreated can fill
 * the view again after recreation. The pay menu item builds a PaymentTransfer from these fields
 * and hands it to TransferService. While the request runs, further taps are ignored, the pager
 * cannot be swiped and a progress indicator is shown. On success a toast is shown and the hosting
 * activity finishes.
 */
package dk.daldelia.android.transfer

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.AbstractTransactionResponseListener
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.account.model.PaymentResourceAccount
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.sharedpayment.TransferService
import dk.daldelia.android.sharedpayment.model.PaymentTransfer

class QuickTransferConfirm : AbstractTaskFragment() {

    private var fromAccount: Account? = null
    private var toAccount: Account? = null
    private var ownText = ""
    /**
     * Null until the activity supplies an amount, so the saved state can tell "never set" apart
     * from zero.
     */
    private var amount: Long? = null

    /**
     * Needs the view to exist, since requireView throws otherwise; the amount is formatted in the
     * source account's currency read from the arguments.
     */
    fun setAmount(amount: Long) {
        this.amount = amount
        val amountView = requireView().findViewById<TextView>(R.id.amount)
        val fromAccount: Account =
            requireArguments().getSerializable(DATA_FROM_ACCOUNT) as Account
        amountView.text = resources.getString(
            R.string.app_amount_label_android,
            bankConfiguration.formatAmount(Amount(amount, fromAccount.currency), true)
        )
    }

    /**
     * Needs the view; stores the text for the transfer message and shows it at once.
     */
    fun setOwnText(text: String) {
        this.ownText = text
        val message = requireView().findViewById<TextView>(R.id.messageValue)
        message.text = this.ownText
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The key check keeps amount null when none was saved, since getLong would otherwise
        // return 0.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_AMOUNT)) {
            amount = savedInstanceState.getLong(STATE_AMOUNT)
        }
        // Falls back to the current text when there is no saved state or no saved string.
        ownText = savedInstanceState?.getString(STATE_OWN_TEXT) ?: ownText
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is written for a null amount, which is what the key check in onCreate relies on.
        amount?.let { outState.putLong(STATE_AMOUNT, it) }
        outState.putString(STATE_OWN_TEXT, ownText)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.quicktransfer_confirm, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Arguments are set in newInstance, which puts both account keys.
        fromAccount = requireArguments().getSerializable(DATA_FROM_ACCOUNT) as Account
        toAccount = requireArguments().getSerializable(DATA_TO_ACCOUNT) as Account

        val fromName = requireView().findViewById<TextView>(R.id.fromAccount)
        fromName.text = fromAccount!!.getOwnName()

        val fromAccountNumber = requireView().findViewById<TextView>(R.id.FromAccountNo)
        fromAccountNumber.text = bankConfiguration.accountIdFormatter.formatAccount(fromAccount!!.id)

        val toName = requireView().findViewById<TextView>(R.id.toAccount)
        toName.text = toAccount!!.getOwnName()

        val toAccountNumber = requireView().findViewById<TextView>(R.id.toAccountNo)
        toAccountNumber.text = bankConfiguration.accountIdFormatter.formatAccount(toAccount!!.id)

        val message = requireView().findViewById<TextView>(R.id.messageValue)
        message.text = ownText
        // Reapplies a restored amount now that the view exists; without one, the amount field
        // stays as inflated.
        amount?.let { setAmount(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.quick_confirm_menu, menu)
        menu.findItem(R.id.action_pay).setOnMenuItemClickListener {
            // Returning false while a transfer runs ignores repeated taps, so a second transfer is
            // not started while one is in flight.
            if (isRunning) {
                return@setOnMenuItemClickListener false
            }
            running()
            showMenuProgressIndicator(R.id.action_pay)
            // Stops swiping away from the confirmation page until done re-enables it.
            taskActivity.viewPager.setScrollable(false)
            val transfer = PaymentTransfer()
            val account = PaymentResourceAccount.create(fromAccount)
            // The own text travels as the debtor side's message.
            account.message = ownText
            transfer.debtorResource = account
            transfer.creditorResource = PaymentResourceCreditorAccount.create(toAccount)
            // The amount is paired with the source account's currency, the same one setAmount
            // displays.
            transfer.amount = Amount(amount!!, fromAccount!!.currency)
            TransferService.doTransfer(object : AbstractTransactionResponseListener(this) {

                override fun success(result: StatusMessage?) {
                    // A non-empty status message in the result takes priority over the default
                    // success text.
                    if (result != null && !TextUtils.isEmpty(result.statusMsg)) {
                        DefaultToast.showLongToast(result.statusMsg)
                    } else {
                        DefaultToast.createText(
                            activity, R.string.transfer_success_label,
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    // Finishing the activity ends the whole wizard after a successful transfer.
                    activity!!.finish()
                }

                // Resets the scrolling, running state and progress indicator that the click
                // handler set up.
                override fun done() {
                    super.done()
                    taskActivity.viewPager.setScrollable(true)
                    stopped()
                    hideMenuProgressIndicator()
                }
            }, transfer)
            true
        }

        // If the menu is rebuilt while a transfer is still running, the progress indicator is
        // shown again.
        if (isRunning) {
            showMenuProgressIndicator(R.id.action_pay)
        }
    }

    interface OnQuickTransferCompleteListener {
        /**
         * Called when quick transfer is complete.
         */
        fun quickTransferComplete()
    }

    companion object {
        /**
         * Same key strings as the activity's extras, built from QuickTransferActivity's class
         * name.
         */
        private val DATA_FROM_ACCOUNT = QuickTransferActivity::class.java.name + ".FromAccount"
        private val DATA_TO_ACCOUNT = QuickTransferActivity::class.java.name + ".ToAccount"
        private val STATE_AMOUNT = QuickTransferConfirm::class.java.name + ".Amount"
        private val STATE_OWN_TEXT = QuickTransferConfirm::class.java.name + ".OwnText"

        fun newInstance(fromAccount: Account, toAccount: Account): QuickTransferConfirm {
            val fragment = QuickTransferConfirm()
            val args = Bundle()
            args.putSerializable(DATA_FROM_ACCOUNT, fromAccount)
            args.putSerializable(DATA_TO_ACCOUNT, toAccount)
            fragment.arguments = args
            return fragment
        }
    }
}
