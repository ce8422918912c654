/*
 * Lets the user enter a receiver account number on an in-page numeric keypad or pick one from a
 * list, and reports the result to the listener held by the base class. onActivityCreated wires the
 * keypad, the delete button and the account text view. Every reported text change goes through
 * changed(), which caps the input length, enables Next once enough digits are present, and
 * reformats the display. creditorName is shared state: it holds the selected creditor's name, any
 * digit press or delete clears it to null, and onAccountSelected compares against it before
 * reporting. Creditors are fetched after the shared-agreement accounts have loaded, unless they
 * are already loaded.
 */
package dk.daldelia.android.transfer

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.keyboard.NumericKeyboard
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper
import dk.daldelia.android.sharedpayment.TransferService
import dk.daldelia.android.sharedpayment.model.AccountCreditor
import dk.daldelia.android.sharedpayment.model.Creditor
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer
import dk.daldelia.android.ui.AccountNumberCopyPasteTextView
import dk.daldelia.android.ui.TextViewWithCopyPaste
import dk.daldelia.android.wizard.Mode
import dk.daldelia.android.wizard.NavigationButtonHandling
import dk.daldelia.android.wizard.OnNavigationListener

class TransferReceiverAccountFragment : AbstractTransferReceiverAccountFragment() {
    private var accountTextView: AccountNumberCopyPasteTextView? = null
    private var keyboard: NumericKeyboard? = null
    /**
     * Set from the activity in onAttach; the cast throws if the activity does not implement
     * OnNavigationListener.
     */
    private var navigationListener: OnNavigationListener? = null
    /**
     * Starts as an empty string, not null, so the arguments value is only read after
     * creditorName = null has cleared it.
     */
    override var creditorName: String? = ""

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        navigationListener = activity as OnNavigationListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.select_account, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With the initial empty string this branch is skipped; the name from the arguments is
        // only loaded when creditorName has already been cleared to null by a keypad or delete
        // press.
        if (creditorName == null) {
            creditorName = requireArguments().getString(DATA_CREDITOR_NAME)
        }
        this.accountTextView = requireView().findViewById<View>(R.id.account) as AccountNumberCopyPasteTextView
        keyboard = requireView().findViewById<View>(R.id.numericKeyboard) as NumericKeyboard
        keyboard!!.setListener(NumericPadListener())
        keyboard!!.primaryButton.setText(R.string.app_next_action)
        keyboard!!.secondaryButton.setText(R.string.app_ok_action)
        // The OK button is always enabled, while the Next button's state is recalculated in
        // changed().
        keyboard!!.secondaryButton.isEnabled = true
        configureDeleteButton()
        // Tapping the expand button toggles the keypad, and showKeyboard and hideKeyboard switch
        // the icon to match.
        requireView().findViewById<View>(R.id.expand).setOnClickListener {
            if (keyboard!!.visibility == View.VISIBLE) {
                hideKeyboard()
            } else {
                showKeyboard()
            }
        }
        accountTextView = requireView().findViewById<View>(R.id.account) as AccountNumberCopyPasteTextView
        registerForContextMenu(accountTextView!!)
        accountTextView!!.setOnInnerTextChangedListener(mOnInnerTextChangedListener)
        // When saved state exists, the account number is read from it rather than from the
        // creation arguments.
        val default: Bundle = savedInstanceState ?: requireArguments()
        val receiverAccountNo = default.getString(getDATA_RECIPIENT_ACCOUNT_ID())
        // A missing or empty number leaves the field's text untouched.
        if (!TextUtils.isEmpty(receiverAccountNo)) {
            accountTextView!!.setInnerText(receiverAccountNo)
        }
        accountTextView!!.setOnClickListener {
            if (keyboard!!.visibility == View.VISIBLE) {
                hideKeyboard()
            } else {
                showKeyboard()
            }
        }
        NavigationButtonHandling.newFormStyle(view, this, navigationListener)
        // Runs once after setup so that key enabling, the Next button state and the formatting
        // match the initial text.
        changed()
    }

    /**
     * Called when an account value is changed
     */
    private val mOnInnerTextChangedListener: TextViewWithCopyPaste.OnInnerTextChangedListener =
        object : TextViewWithCopyPaste.OnInnerTextChangedListener {
            // Each change reported by the text view is forwarded to the listener first, then the
            // keypad and display are refreshed.
            override fun textChanged(value: String) {
                val listener = mListener
                listener?.onReceiverAccountChanged(value)
                changed()
            }

            override fun textPasted(value: String) {}
        }

    private fun changed() {
        // Digit keys stay enabled only while the raw digits are shorter than the formatter's full
        // length; for example, with a length of 14, the keys are disabled after the 14th digit
        // while delete still works.
        keyboard!!.enableNumericKeys(accountTextView!!.innerText.length < bankConfiguration.getAccountIdFormatter()
            .getLength())
        val primaryButton =
            keyboard!!.primaryButton
        // Next needs the registration number plus the minimum account digits; for example, a regNo
        // length of 4 and a minimum of 6 require at least 10 digits.
        primaryButton.isEnabled = accountTextView!!.innerText.length >= bankConfiguration.getAccountIdFormatter()
            .getRegNoLength() + bankConfiguration.getAccountIdFormatter().getMinimumAccountNoLength()
        val accountIdFormatter = bankConfiguration.getAccountIdFormatter()
        // Only the displayed text is formatted; innerText keeps the raw digits that the length
        // checks above and selectedAccountId use.
        accountTextView!!.text = accountIdFormatter.formatAccount(accountTextView!!.innerText)
        val accountAdapter = this.accountAdapter
        accountAdapter?.notifyDataSetChanged()
    }

    /**
     * The expand icon is shown while the keypad is visible, and the collapse icon while it is
     * hidden.
     */
    private fun showKeyboard() {
        (requireView().findViewById<View>(R.id.expand) as ImageButton).setImageResource(R.drawable.ic_navigation_expand)
        keyboard!!.visibility = View.VISIBLE
    }

    private fun hideKeyboard() {
        (requireView().findViewById<View>(R.id.expand) as ImageButton).setImageResource(R.drawable.ic_navigation_collapse)
        keyboard!!.visibility = View.GONE
    }

    /**
     * Arrange the delete button to be able to delete single or all digits from the account
     */
    private fun configureDeleteButton() {

        // On short press - delete a single digit
        requireView().findViewById<View>(R.id.delete)
            .setOnClickListener {
                // Clearing the creditor name marks the number as edited by hand, so selecting the
                // same creditor again afterwards is reported to the listener.
                creditorName = null
                accountTextView!!.deleteChar()
            }

        // On long press - delete all digits
        requireView().findViewById<View>(R.id.delete)
            .setOnLongClickListener {
                // A long press both clears every digit and drops the creditor name, as a short
                // press does.
                creditorName = null
                accountTextView!!.deleteAll()
                true
            }
    }

    private inner class NumericPadListener : OnNumberPressedListenerHelper() {
        override fun onNumericPressed(value: Int, secondaryValue: String, searchValue: String) {
            // Each digit press also clears the creditor name, as the delete button does, before
            // the digit is appended.
            creditorName = null
            accountTextView!!.addText(value.toString())
        }
    }

    /**
     * Null before the view is set up; otherwise the raw digits converted by the formatter into the
     * form used for API calls.
     */
    override val selectedAccountId: String? get() {
        return if (accountTextView == null) {
            null
        } else {
            val accountIdFormatter = bankConfiguration.getAccountIdFormatter()
            accountIdFormatter.formatAccountIdForApi(accountTextView!!.innerText)
        }
    }

    override fun accountsLoaded() {
        val accountAdapter = this.accountAdapter
        // The keypad opens automatically only when the list loaded with zero accounts; a null
        // adapter or a null list leaves it as it is.
        val listEmpty = accountAdapter != null && accountAdapter.accounts != null && accountAdapter.accounts!!.size == 0
        if (listEmpty) {
            showKeyboard()
        }
    }

    override fun sharedAgreementAccountsLoaded() {
        // Creditors are fetched only while creditorsLoaded() reports false; otherwise the loading
        // indicator is just ended.
        if (!creditorsLoaded()) {
            loadCreditors()
        } else {
            loadMoreDone()
        }
    }

    private fun loadCreditors() {
        // A fetch is not started while the load-more indicator is already running, which prevents
        // a second concurrent request.
        if (isLoadmoreRunning) {
            return
        }
        showLoadmore(R.string.account_loadCreditors_label)
        TransferService.getCreditorTransferList(object : AbstractResponseListener<Array<CreditorListTransfer>?>(this@TransferReceiverAccountFragment) {
            override fun success(creditors: Array<CreditorListTransfer>?) {
                // Each transfer entry is cast to the generic creditor type that setCreditors
                // expects; a null response array is passed on as null.
                setCreditors(creditors?.map { it as Creditor<PaymentResourceCreditorAccount?>? }?.toTypedArray())
            }

            override fun done() {
                super.done()
                loadMoreDone()
            }
        })
    }

    override fun onAccountSelected(account: Account?) {
        if (account is AccountCreditor) {
            // A creditor whose name equals the current creditorName is not reported again; for
            // example, tapping the same creditor twice without editing in between reports it only
            // once, though the text below is still set.
            if (account.getOwnName() != creditorName) {
                val listener = mListener
                if (listener != null) {
                    val recipientAccountId = account.id
                    val creditorName = account.getOwnName()
                    this.creditorName = creditorName
                    listener.onReceiverAccountSelected(recipientAccountId, creditorName)
                }
            }
        } else {
            val listener = mListener
            if (listener != null) {
                // A plain account clears the creditor name and is reported without a name; account
                // may be null, which gives a null id.
                val recipientAccountId = account?.id
                creditorName = null
                listener.onReceiverAccountSelected(recipientAccountId, null)
            }
        }
        // The text view shows the chosen id in every case, even when the listener was not called.
        accountTextView!!.setInnerText(account?.id)
    }

    companion object {
        private val DATA_CREDITOR_NAME = TransferReceiverAccountFragment::class.java.name + ".CreditorName"
        private val DATA_MODE = TransferReceiverAccountFragment::class.java.name + ".Mode"
        fun newInstance(receiverAccountNo: String?, creditorName: String?,
                        senderAccountNo: String?, mode: Mode?): TransferReceiverAccountFragment {
            // The receiver and sender numbers go through the base bundle helper, while the
            // creditor name and mode are added under this class's own keys.
            val bundle = newBundle(receiverAccountNo, senderAccountNo)
            bundle.putString(DATA_CREDITOR_NAME, creditorName)
            bundle.putSerializable(DATA_MODE, mode)
            val f = TransferReceiverAccountFragment()
            f.arguments = bundle
            return f
        }
    }
}
