/*
 * A one-screen bank transfer form that keeps a TransferViewModel and the views that show it in
 * step with each other. refreshView writes the model into the views, and TextWatchers and the host
 * activity's pickers write user changes back. hasErrors validates the model and marks the faulty
 * fields. The model is then sent straight to TransferService, or created, updated, paid or deleted
 * as an outbox entry through OutboxService. The edit mode lives in the fragment arguments and
 * decides whether the form is enabled. onAttach must cast the host before any click handler runs,
 * and setupInputFields must run before refreshView, because refreshView dereferences every view
 * with !!.
 */
package dk.daldelia.android.transfer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.TaskManagerFragment
import dk.daldelia.android.TaskProvider
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.account.model.CreditorEntityRequest
import dk.daldelia.android.account.model.CreditorPayment
import dk.daldelia.android.account.model.Payment
import dk.daldelia.android.account.model.PaymentResourceAccount
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount
import dk.daldelia.android.account.service.AccountService
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.integration.BankDayService
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.model.enumeration.CurrencyType
import dk.daldelia.android.sharedpayment.AccountFormatter
import dk.daldelia.android.sharedpayment.EditMode
import dk.daldelia.android.sharedpayment.OutboxService
import dk.daldelia.android.sharedpayment.TransferService
import dk.daldelia.android.sharedpayment.model.ClearingChoice
import dk.daldelia.android.sharedpayment.model.PaymentTransfer
import dk.daldelia.android.sharedpayment.outbox.OutboxActionInterface
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem
import dk.daldelia.android.sharedpayment.outbox.TransferCallback
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer
import dk.daldelia.android.sharedpayment.wizard.AbstractWizardFormActivity
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.util.CalendarUtils

import java.util.Calendar

import org.joda.time.LocalDate

/**
 * The type arguments match getTaskProvider, which loads an OutboxPaymentDetailsTransfer with no
 * input. OutboxActionInterface supplies the pay/edit/cancel/outbox overrides, and
 * OnDateSetListener receives the picker result in onDateSet.
 */
abstract class AbstractTransferFragmentNoWizard : TaskManagerFragment<Void, OutboxPaymentDetailsTransfer>(), OutboxActionInterface, DatePickerDialog.OnDateSetListener {
    /**
     * The host activity as Callback, set in onAttach. The picker-style fields call it to open the
     * matching editor.
     */
    protected var mListener: Callback? = null
    /**
     * The host activity as TransferCallback, set in onAttach. It is used for creditor editing,
     * cached details lookup and the success notification.
     */
    var callback: TransferCallback? = null
    protected var senderAccountView: EditText? = null
    protected var amountView: EditText? = null
    protected var dateView: EditText? = null
    protected var receiverAccountNameView: EditText? = null
    protected var receiverRegNoView: EditText? = null
    protected var receiverAccountNumberView: EditText? = null
    protected var creditorReferenceView: EditText? = null
    protected var end2EndView: EditText? = null
    private var currencyView: EditText? = null
    private var clearingView: EditText? = null
    private var senderMessageView: EditText? = null
    private var receiverMessageView: EditText? = null
    private var creditorNameTextView: TextView? = null
    /**
     * Read from the arguments. Only newArguments(item) stores it, and getTaskProvider needs it
     * non-null to load the outbox entry.
     */
    private var outboxListItem: OutboxListItem? = null
    /**
     * The last outbox details delivered by the task provider. cancel() rebuilds the form from this
     * copy, which drops any unsaved edits.
     */
    private var outboxPaymentDetailsAccount: OutboxPaymentDetailsTransfer? = null
    private var receiverAccountIdContainer: View? = null
    private var receiverAccountRowView: View? = null
    /**
     * Chooses the destination in setClearingType: true sends the model to the outbox, false
     * transfers it directly.
     */
    var isOutbox: Boolean = false
    /**
     * The single source of truth for the form. Every field handler reads it, and transferObject
     * exposes the same instance to the TextWatchers.
     */
    var transferViewModel: TransferViewModel? = null
        protected set
    /**
     * The payment built by the last pay(Boolean). duplicateConfirmedPay resends this same object
     * instead of converting the model again.
     */
    protected var mPaymentTransfer: PaymentTransfer? = null
    internal var receiverAccountProgressBar: ProgressBar? = null
    internal var bankNameTextView: TextView? = null
    private var showCreditor: Boolean = false
    /**
     * Assigned in onActivityCreated. enableCreditor sets its checked state, so enableCreditor can
     * only be called after that point.
     */
    private lateinit var useCreditor: CheckBox
    /**
     * The reg number whose bank name was last requested. It starts empty, so the first non-empty
     * reg number always triggers a lookup.
     */
    private var mRegNumber = ""
    private val allEditText = mutableListOf<EditText>()

    /**
     * Both casts throw ClassCastException if the host activity does not implement TransferCallback
     * and Callback.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        callback = activity as TransferCallback
        mListener = activity as Callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.transfer_no_wizard, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This must run before refreshView below, which writes into the views it looks up.
        setupInputFields()
        // Arguments win over saved state whenever arguments exist, except for the model: a model
        // saved in onSaveInstanceState is read back first and the arguments supply it otherwise.
        var bundle: Bundle? = savedInstanceState
        if (arguments != null)
            bundle = arguments
        // A model already held by this instance is kept, and neither the saved state nor the
        // arguments replace it.
        if (transferViewModel == null && bundle != null) {
            transferViewModel = (savedInstanceState?.getSerializable(DATA_TRANSFER)
                    ?: bundle.getSerializable(DATA_TRANSFER)) as TransferViewModel?
        } else if (transferViewModel == null)
            transferViewModel = TransferViewModel()
        // This is null for the New-mode argument variants, which never store an outbox item.
        outboxListItem = bundle!!.getSerializable(DATA_OUTBOX_LIST_ITEM) as OutboxListItem?
        refreshView()
        // The same view is fetched again below as an EditText, to attach its click handler.
        creditorNameTextView = findViewById<View>(R.id.creditor_name) as TextView
        useCreditor = requireView().findViewById<View>(R.id.payment_use_creditor) as CheckBox
        // Unchecking clears the creditor template and hides the name row. Checking installs a
        // fresh template and asks the host to choose a creditor, passing 0 for any id the new
        // template lacks.
        useCreditor.setOnClickListener {
            clearFocus()
            if (!useCreditor.isChecked) {
                enableCreditor(false)
                // If the model has no creditorResource, the safe call skips the assignment and
                // nothing is cleared in the model.
                transferViewModel!!.creditorResource?.creditorTemplate = null
            } else if (transferViewModel != null) {
                transferViewModel!!.creditorResource?.creditorTemplate = CreditorEntityRequest()
                if (callback != null) {
                    callback!!.onSaveCreditor(transferViewModel!!.creditorResource?.creditorTemplate?.creditorId
                            ?: 0, transferViewModel!!.creditorResource?.creditorTemplate?.creditorPaymentId
                            ?: 0, transferViewModel!!.creditorResource?.creditorTemplate?.creditorName)
                }
            }
        }
        val creditorName = requireView().findViewById<View>(R.id.creditor_name) as EditText
        creditorName.inputType = InputType.TYPE_NULL
        // Tapping the read-only creditor name reopens the creditor editor with the current
        // template ids, or 0 for each missing one, and the name now shown.
        creditorName.setOnClickListener {
            clearFocus()
            callback!!.onEditCreditor(transferViewModel!!.creditorResource?.creditorTemplate?.creditorId
                    ?: 0, transferViewModel!!.creditorResource?.creditorTemplate?.creditorPaymentId
                    ?: 0, creditorName.text.toString(), true)
        }
        // Re-applies the stored mode now that the view exists, then shows or hides the reference
        // fields according to the preference.
        updateMode()
        adjustCreditorReference()
    }

    override fun onResume() {
        super.onResume()
        // Removes the error marks left by the last validation each time the fragment resumes.
        removeAllErrors()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onActivityCreated reads this saved model back before it looks at the arguments.
        outState.putSerializable(DATA_TRANSFER, transferViewModel)
    }

    /**
     * When the page becomes visible, the form reloads from the host's cached details for this
     * model's entityKey. Nothing changes when the host has no details for that key.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && transferViewModel != null) {
            if (callback != null) {
                if (callback!!.getDetails(transferViewModel!!.entityKey) != null) {
                    setTransferData(callback!!.getDetails(transferViewModel!!.entityKey))
                }
            }
        }
    }

    /**
     * Picker fields get TYPE_NULL so no keyboard opens; a tap clears the field's error and hands
     * off to the host. Free-text fields get a length filter and a TextWatcher that copies each
     * change into the model.
     */
    fun setupInputFields() {
        senderAccountView = findViewById<View>(R.id.transfer_sender_accountid) as EditText
        senderAccountView!!.inputType = InputType.TYPE_NULL
        senderAccountView!!.setOnClickListener {
            removeError(senderAccountView)
            mListener?.onFromAccountClicked(transferViewModel?.senderAccountNo)
            // Dropping the listener makes later taps do nothing. Only another run of
            // setupInputFields attaches it again.
            senderAccountView?.setOnClickListener(null)
        }
        amountView = findViewById<View>(R.id.transfer_amount) as EditText
        amountView!!.inputType = InputType.TYPE_NULL
        amountView!!.setOnClickListener {
            removeError(amountView)
            mListener!!.onAmountClicked(transferViewModel!!.amount, transferViewModel!!.senderAccountNo)
            amountView?.setOnClickListener(null)
        }
        dateView = findViewById<View>(R.id.transfer_date) as EditText
        dateView!!.inputType = InputType.TYPE_NULL
        // Unlike the other picker fields, the date field keeps its listener. The picker offers
        // only banking days and opens on the model's date, or today when the date is null.
        dateView!!.setOnClickListener {
            removeError(dateView)
            showDatePicker(getBankingDays(), transferViewModel?.paymentDate ?: LocalDate())
        }
        senderMessageView = findViewById<View>(R.id.transfer_sender_msg) as EditText
        // Throws if no transfer configuration or transfer state is available.
        setEditTextMaxLength(senderMessageView!!, TransferConfigurationProvider.getTransferConfiguration()!!.transferState!!
                .getSenderMessageMaxLength())
        senderMessageView!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Nothing to do here.
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Nothing to do here.
            }

            override fun afterTextChanged(s: Editable) {
                // refreshView's setText also fires this watcher. A null message is shown as empty
                // text and therefore comes back into the model as "".
                transferObject!!.debtorResource?.message = senderMessageView!!.text.toString()
            }
        })
        receiverAccountNameView = findViewById<View>(R.id.transfer_receiver_accountid) as EditText
        receiverAccountNameView!!.inputType = InputType.TYPE_NULL
        receiverAccountNameView!!.setOnClickListener {
            removeError(receiverAccountNameView)
            mListener!!.onToAccountClicked()
            receiverAccountNameView?.setOnClickListener(null)
        }

        receiverRegNoView = findViewById<View>(R.id.transfer_receiver_req_number) as EditText
        receiverRegNoView!!.inputType = InputType.TYPE_NULL
        receiverRegNoView!!.setOnClickListener {
            removeError(receiverRegNoView)
            mListener!!.onToAccountClicked()
            receiverRegNoView?.setOnClickListener(null)
        }

        receiverAccountNumberView = findViewById<View>(R.id.transfer_receiver_account_number) as EditText
        receiverAccountNumberView!!.inputType = InputType.TYPE_NULL
        receiverAccountNumberView!!.setOnClickListener {
            removeError(receiverAccountNumberView)
            mListener!!.onToAccountClicked()
            receiverAccountNumberView?.setOnClickListener(null)
        }

        receiverAccountRowView = findViewById(R.id.transfer_receiver_account_row)
        receiverAccountIdContainer = requireView().findViewById<View>(R.id.transfer_receiver_account_layout)
        receiverAccountProgressBar = findViewById(R.id.progressBarCircleBankName) as ProgressBar
        bankNameTextView = findViewById(R.id.transfer_receiver_account_bank_text) as TextView
        receiverMessageView = findViewById<View>(R.id.transfer_receiver_msg) as EditText
        setEditTextMaxLength(receiverMessageView!!, TransferConfigurationProvider.getTransferConfiguration()!!.transferState!!
                .getReceiverMessageMaxLength())
        receiverMessageView!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Nothing to do here.
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Nothing to do here.
            }

            override fun afterTextChanged(s: Editable) {
                // Same write-back as the sender message, into the creditor side of the model.
                transferObject!!.creditorResource?.message = receiverMessageView!!.text.toString()
            }
        })
        creditorReferenceView = findViewById<View>(R.id.transfer_creditor_reference) as EditText
        // The limit is MAX_LENGTH_CREDITOR_REFERENCE, so typing can only produce a reference
        // that is too short, never one that is too long.
        setEditTextMaxLength(creditorReferenceView, MAX_LENGTH_CREDITOR_REFERENCE)
        creditorReferenceView!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Nothing to do here.
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Nothing to do here.
            }

            override fun afterTextChanged(s: Editable) {
                transferObject!!.creditorResource?.creditorReference = creditorReferenceView!!.text.toString()
            }
        })
        end2EndView = findViewById<View>(R.id.transfer_end_to_end) as EditText
        // Typing is capped at MAX_LENGTH_END_TO_END (35), so hasErrors' upper bound can only fail
        // for values set from outside this field.
        setEditTextMaxLength(end2EndView, MAX_LENGTH_END_TO_END)
        end2EndView!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Nothing to do here.
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Nothing to do here.
            }

            override fun afterTextChanged(s: Editable) {
                transferObject!!.creditorResource?.endToEndReference = end2EndView!!.text.toString()
            }
        })
        currencyView = findViewById<View>(R.id.transfer_currency) as EditText
        currencyView!!.inputType = InputType.TYPE_NULL
        // The picker opens on DKK unless the model's amount already carries a currency.
        currencyView!!.setOnClickListener {
            removeError(currencyView)
            var currency: CurrencyType? = CurrencyType.DKK
            if (transferViewModel!!.amount?.currency != null) {
                currency = transferViewModel!!.amount!!.currency
            }
            mListener!!.onCurrencyClicked(currency)
            currencyView?.setOnClickListener(null)
        }

        clearingView = findViewById<View>(R.id.transfer_clearing) as EditText
        clearingView!!.inputType = InputType.TYPE_NULL
        clearingView!!.setOnClickListener {
            removeError(clearingView)
            // The current choice may be null, and it is passed on as it is.
            mListener!!.onClearingChoiceClicked(transferViewModel!!.clearingChoice)
            clearingView?.setOnClickListener(null)

        }
    }

    /**
     * Only an OK result for REQUEST_CODE_TRANSFER is handled. It replaces the whole model, hides
     * the creditor row and redraws; every other request code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_TRANSFER -> if (resultCode == Activity.RESULT_OK) {
                enableCreditor(false)
                transferViewModel = AbstractWizardFormActivity.parseTransfer(data) as TransferViewModel
                refreshView()
            }
        }
    }

    /**
     * With the currency fragment enabled the payment is sent unconfirmed (false); otherwise it is
     * sent confirmed (true).
     */
    override fun pay() {
        val enableCurrencyFragment = TransferConfigurationProvider.getTransferConfiguration()!!.enableCurrencyFragment()
        pay(!enableCurrencyFragment)
    }

    /**
     * A null clearing choice is stored as Unknown before conversion. With no model nothing is
     * sent.
     */
    fun pay(isConfirmed: Boolean) {
        if (transferViewModel != null) {
            if (transferViewModel!!.clearingChoice == null)
                transferViewModel!!.clearingChoice = ClearingChoice.Unknown
            mPaymentTransfer = ObjectMapper.convertToPaymentTransfer(transferViewModel!!, isConfirmed)
            doTransfer(mPaymentTransfer!!)
        }
    }

    /**
     * Resends the last built payment after the user accepts a duplicate warning. It copies in the
     * current date and clearing choice and the duplicate flag set here. Without an earlier pay
     * call it does nothing.
     */
    fun duplicateConfirmedPay() {
        if (mPaymentTransfer != null) {
            if (transferViewModel != null) {
                transferViewModel!!.duplicateConfirmed = true
                mPaymentTransfer!!.paymentDate = transferViewModel!!.paymentDate
                mPaymentTransfer!!.clearingChoice = transferViewModel!!.clearingChoice
                mPaymentTransfer!!.duplicateConfirmed = transferViewModel!!.duplicateConfirmed
                doTransfer(mPaymentTransfer!!)
            }
        }
    }

    /**
     * The outbox counterpart of duplicateConfirmedPay: the flag is set on the model, and the model
     * is resubmitted to the outbox.
     */
    override fun duplicateConfirmed() {
        transferViewModel!!.duplicateConfirmed = true
        startAddToOutbox()
    }

    override fun duplicateConfirmationCancelled() {
        if (transferViewModel != null) {
            transferViewModel!!.duplicateConfirmed = false
        }
    }

    override fun startAddToOutbox() {
        if (transferViewModel != null) {
            addToOutbox(R.id.action_outbox)
        }
    }

    /**
     * Needs an idle task state and a sender id that resolves to a known account; otherwise it
     * returns silently. The form is locked read-only before the request starts.
     */
    protected fun addToOutbox(menuId: Int) {
        val account: Account? = AccountService.getAccountById(transferViewModel!!.debtorResource?.id)
        if (!isRunning && account != null) {
            running()
            mode = EditMode.ReadOnly
            processOutboxRequest(transferViewModel)
        }
    }

    /**
     * With no entityKey a new outbox transfer is created; otherwise the existing entry is updated.
     * Both calls report to the same response listener.
     */
    protected open fun processOutboxRequest(transfer: TransferViewModel?) {
        val listener = ProcessOutboxResponseListener(this)
        if (transfer!!.entityKey == null) {
            OutboxService.createTransfer(ObjectMapper.convertToOutboxPaymentTransfer(transfer), listener)
        } else {
            OutboxService.updateExistingTransfer(ObjectMapper.convertObject(transfer), listener)
        }
    }

    /**
     * Every check runs, so all faulty fields get an error, but only the first one marked is
     * returned to showError for focus. Example: empty sender and amount 0 in New mode mark the
     * sender and amount fields, and focus ends on the sender field.
     */
    override fun hasErrors(): Boolean {
        removeAllErrors()
        var editText: EditText? = null

        // In New mode an empty sender is an error. In any other mode the account lookup below runs
        // even for an empty id.
        var accuntIdIsValid = false
        if (mode === EditMode.New && TextUtils.isEmpty(transferViewModel!!.debtorResource?.id)) {
            editText = registerError(senderAccountView!!.id, editText, R.string.transfer_debitAccountNotDefined_error)
        } else accuntIdIsValid = true
        if (accuntIdIsValid && AccountService.getAccountById(transferViewModel!!.debtorResource?.id) == null) {
            editText = registerError(senderAccountView!!.id, editText, R.string.transfer_debitAccountCantTransferFrom_error)
        }
        // A missing amount counts as 0 and is reported as too small.
        if ((transferViewModel!!.amount?.value ?: 0) <= 0) {
            editText = registerError(amountView!!.id, editText, R.string.transfer_amountTooSmall_error)
        }
        if (!AbstractService.getSessionHandler().validateAmount(transferViewModel!!.amount?.value
                        ?: 0)) {
            editText = registerError(amountView!!.id, editText, R.string.transfer_amountTooBig_error)
        }
        // A null date stands for today (see onDateSet) and skips the bank-day check.
        if (transferViewModel!!.paymentDate != null) {
            if (!BankDayService.getBankDaysHandler().isValid(transferViewModel!!.paymentDate!!)) {
                editText = registerError(dateView!!.id, editText, R.string.transfer_nonBankDay_error)
            }
        }
        val accountIdFormatter = bankConfiguration.accountIdFormatter
        // Receiver checks apply only to new transfers, not to edits of outbox entries.
        if (mode == EditMode.New) {
            if (TextUtils.isEmpty(transferViewModel!!.creditorResource?.id)) {
                editText = registerError(receiverAccountNameView!!.id, editText, R.string.transfer_creditAccountNotDefined_error)
            } else if ((transferViewModel!!.creditorResource?.id?.length ?: 0) < accountIdFormatter.regNoLength + accountIdFormatter.minimumAccountNoLength) {
                // Too short: mark the account number once the reg. number part is complete, else the reg. number
                val id: Int
                // With illustrative lengths of 4 for the reg number and 7 for the account, an
                // 8-character id is too short. Because it is longer than 4, the account-number
                // field is marked; a 3-character id marks the reg number field instead.
                id = if ((transferViewModel!!.creditorResource?.id?.length ?: 0) > accountIdFormatter.regNoLength) {
                    receiverAccountNumberView!!.id
                } else {
                    receiverRegNoView!!.id
                }
                editText = registerError(id, editText, R.string.transfer_creditAccountNo_error)
            } else if (transferViewModel!!.creditorResource?.id == transferViewModel!!.debtorResource?.id) {
                editText = registerError(receiverAccountNameView!!.id, editText, R.string.transfer_sameAccount_error)
            }
        }
        // Reference checks run only while the preference is on. Empty references always pass, and
        // a non-empty creditor reference must be 4 to 35 characters, so "AB" fails.
        if (creditorReferenceEnabled()) {
            val creditorReference = transferViewModel!!.creditorResource?.creditorReference
            if (!TextUtils.isEmpty(creditorReference) && (creditorReference!!.length < MIN_LENGTH_CREDITOR_REFERENCE || creditorReference.length > MAX_LENGTH_CREDITOR_REFERENCE)) {
                editText = registerError(creditorReferenceView!!.id, editText, R.string.transfer_creditorReference_error)
            }
            val endToEndReference = transferViewModel!!.creditorResource?.endToEndReference
            if (!TextUtils.isEmpty(endToEndReference) && endToEndReference != null && endToEndReference.length > MAX_LENGTH_END_TO_END) {
                editText = registerError(end2EndView!!.id, editText, R.string.transfer_endToEndReference_error)
            }
        }
        if (editText != null)
            showError(editText)
        return editText != null
    }

    /**
     * The earliest error is kept once one exists, so the field marked first wins no matter how
     * many checks fail later.
     */
    protected fun registerError(viewId: Int, firstError: EditText?, errorMessageId: Int): EditText? {
        val editText = setErrorOnTextView(viewId, errorMessageId)
        return firstError ?: editText
    }

    /**
     * Throws if the id is not an EditText. Each call moves focus, which is why showError
     * re-focuses the first field at the end.
     */
    private fun setErrorOnTextView(viewId: Int, stringId: Int): EditText {
        val textView = requireView().findViewById<View>(viewId) as EditText
        textView.requestFocus()
        textView.error = getString(stringId)
        return textView
    }

    /**
     * Picker fields are not focusable in touch mode, so that is enabled just long enough to take
     * focus and show the error, then disabled again.
     */
    protected fun showError(editText: EditText) {
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        editText.isFocusableInTouchMode = false
    }

    /**
     * Only the views in allEditText are cleared.
     */
    protected fun removeAllErrors() {
        for (editText in allEditText) {
            editText.error = null
            if (editText.hasFocus())
                editText.clearFocus()
        }
    }

    private fun formatAmount(numericAmount: Long): String {
        val amount = Amount(numericAmount)
        return bankConfiguration.formatAmount(amount, false)
    }

    /**
     * Replaces any existing filters with a single LengthFilter. A null view throws.
     */
    fun setEditTextMaxLength(editText: EditText?, length: Int) {
        val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(length))
        editText!!.filters = filters
    }

    /**
     * Does nothing without a model. The amount is formatted in the sender account's currency, or
     * the app default when the sender is unknown, while the currency field shows the model
     * amount's own currency.
     */
    fun refreshView() {
        if (transferViewModel == null) {
            return
        }
        senderAccountView!!.setText(AccountFormatter.getAccountText(transferViewModel!!.debtorResource?.id))
        val sender = AccountService.getAccountById(transferViewModel!!.debtorResource?.id)
        var amountCurrency: CurrencyType? = null
        if (sender != null) {
            amountCurrency = sender.currency
        } else {
            amountCurrency = MobilebankConfiguration.getInstance().currency
        }
        amountView!!.setText(bankConfiguration.formatAmount(Amount(transferViewModel!!.amount?.value
                ?: 0, amountCurrency), false))
        dateView!!.setText(bankConfiguration.formatDate(transferViewModel!!.transferDate))
        senderMessageView!!.setText(transferViewModel!!.debtorResource?.message)
        receiverMessageView!!.setText(transferViewModel!!.creditorResource?.message)
        var isAccountContactVisible = false
        // Receiver details are shown only for a non-empty id that the bank's formatter accepts;
        // otherwise the block below clears the receiver name.
        if (!TextUtils.isEmpty(transferViewModel!!.creditorResource?.id)
                && bankConfiguration.accountIdFormatter
                        .isValid(transferViewModel?.creditorResource?.id)) {
            val account = AccountService.getAccountById(transferViewModel!!.creditorResource?.id)
            // The raw reg/account container shows only when the id matches no own account and
            // there is no resource name. The name view shows in exactly the opposite case.
            receiverAccountIdContainer!!.visibility = if (account == null && TextUtils.isEmpty(transferViewModel!!.creditorResourceName)) View.VISIBLE else View.GONE
            receiverAccountNameView!!.visibility = if (account != null || !TextUtils.isEmpty(transferViewModel!!.creditorResourceName)) View.VISIBLE else View.GONE
            // A stored creditor name takes precedence, and the formatted account id is the
            // fallback.
            val receiverName: String? = if (TextUtils.isEmpty(transferViewModel!!.creditorName))
                AccountFormatter.getAccountText(transferViewModel!!.creditorResource?.id)
            else
                transferViewModel!!.creditorName
            receiverAccountNameView!!.setText(receiverName)
            receiverRegNoView!!.setText(bankConfiguration.accountIdFormatter.getRegNumber(transferViewModel!!.creditorResource?.id))
            receiverAccountNumberView!!.setText(bankConfiguration.accountIdFormatter.getAccountNumber(transferViewModel!!.creditorResource?.id))
            // Bottom padding is 0 while receiver details are shown and 10 when they are not.
            receiverAccountRowView!!.setPadding(receiverAccountRowView!!.paddingLeft, receiverAccountRowView!!.paddingTop,
                    receiverAccountRowView!!.paddingRight, 0)
            showCreditorBankName(bankConfiguration.accountIdFormatter
                    .getRegNumber(transferViewModel?.creditorResource?.id))

            isAccountContactVisible = true
        }

        if (!isAccountContactVisible) {
            receiverAccountIdContainer!!.visibility = View.GONE
            receiverAccountNameView!!.visibility = View.VISIBLE
            receiverAccountNameView!!.setText(null)
            receiverAccountRowView!!.setPadding(receiverAccountRowView!!.paddingLeft, receiverAccountRowView!!.paddingTop,
                    receiverAccountRowView!!.paddingRight, 10)
        }

        creditorReferenceView!!.setText(transferViewModel!!.creditorResource?.creditorReference)
        end2EndView!!.setText(transferViewModel!!.creditorResource?.endToEndReference)

        // With the currency fragment enabled, a null or Unknown clearing choice is normalised to
        // Standard here, so pay() later sends Standard.
        if (TransferConfigurationProvider.getTransferConfiguration()!!.enableCurrencyFragment()) {
            if (transferViewModel!!.clearingChoice != null) {
                if (transferViewModel!!.clearingChoice === ClearingChoice.Unknown) {
                    transferViewModel!!.clearingChoice = ClearingChoice.Standard
                }
            } else {
                transferViewModel!!.clearingChoice = ClearingChoice.Standard
            }
        }
        currencyView!!.setText(transferViewModel!!.amount?.currency.toString())
        // For a null or Unknown choice the clearing field is left as it was rather than cleared.
        if (transferViewModel!!.clearingChoice != null && transferViewModel!!.clearingChoice !== ClearingChoice.Unknown) {
            clearingView!!.setText(transferViewModel!!.clearingChoice!!.titleId)
        }
    }

    /**
     * Ignores empty reg numbers and repeats. Requesting the same reg number twice starts only one
     * lookup. A new number hides the bank name, shows the spinner and starts the request.
     */
    private fun showCreditorBankName(regNumber: String) {
        if (TextUtils.isEmpty(regNumber))
            return
        if (mRegNumber != regNumber) {
            mRegNumber = regNumber
            receiverAccountProgressBar!!.visibility = View.VISIBLE
            bankNameTextView!!.visibility = View.INVISIBLE
            bankNameTextView!!.text = ""
            AccountService.getBankName(ShowCreditorBankNameListener(this), regNumber)
        }
    }

    override fun getInvoice(): Boolean {
        return false
    }

    /**
     * Starts a fresh model with empty sender and receiver, amount 0 and a null date, which means
     * today. It re-applies the mode, redraws, reloads accounts if no task is running and hides the
     * creditor row.
     */
    fun resetDataSet() {
        transferViewModel = TransferViewModel()
        transferViewModel!!.debtorResource = PaymentResourceAccount()
        transferViewModel!!.creditorResource = PaymentResourceCreditorAccount()
        transferViewModel!!.amount = Amount(0)
        transferViewModel!!.paymentDate = null
        updateMode()
        refreshView()
        getAccounts()
        enableCreditor(false)
    }

    /**
     * Resets first, so the account reload and creditor reset also happen, then replaces the model.
     * Unlike the other overloads, a null payment throws.
     */
    fun setTransferData(payment: PaymentTransfer?) {
        resetDataSet()
        transferViewModel = TransferViewModel.getTransferViewModel(payment!!)
        removeAllErrors()
        refreshView()
    }

    /**
     * A null result changes nothing. Reference fields are shown only when the loaded entry has a
     * creditor reference.
     */
    fun setTransferData(transferResult: OutboxPaymentDetailsTransfer?) {
        transferResult ?: return
        resetDataSet()
        transferViewModel = TransferViewModel.getTransferViewModel(transferResult)
        removeAllErrors()
        refreshView()
        toggleShowCreditorReference()
    }

    /**
     * Copies onto the reset model rather than replacing it. The creditor resource cast throws when
     * it is null or of another type.
     */
    fun setTransferData(payment: CreditorPayment<PaymentResourceCreditorAccount>?) {
        payment ?: return
        resetDataSet()
        transferViewModel!!.amount = payment.amount
        transferViewModel!!.debtorResource = payment.debtorResource
        transferViewModel!!.creditorResource = payment.creditorResource!! as PaymentResourceCreditorAccount
        transferViewModel!!.creditorName = payment.creditorName
        removeAllErrors()
        refreshView()
    }

    /**
     * Joda months run from 1 to 12 and the picker's from 0, so March (3) is passed as 2. Only
     * banking days can be picked.
     */
    private fun showDatePicker(bankingDays: Array<Calendar>, date: LocalDate?) {
        clearFocus()
        val transferDate = date ?: LocalDate.now()
        val datePickerDialog = DatePickerDialog.newInstance(this,
                transferDate.year, transferDate.monthOfYear - 1,
                transferDate.dayOfMonth)
        datePickerDialog.selectableDays = bankingDays
        datePickerDialog.vibrate(false)
        datePickerDialog.setOkText(R.string.app_ok_action)
        datePickerDialog.setCancelText(R.string.app_cancel_action)
        datePickerDialog.show(parentFragmentManager, DATE_DIALOG_TAG)
    }

    private fun getBankingDays(): Array<Calendar> {
        return BankDayService.getBankDaysHandler().bankingDaysCalendar.toTypedArray()
    }

    private fun clearFocus() {
        val currentActivityFocus = requireActivity().currentFocus
        currentActivityFocus?.clearFocus()
    }

    /**
     * Today is stored as a null date. Any other day is stored and, if the clearing field is on
     * screen, forces Standard clearing.
     */
    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val selectedDate = CalendarUtils.newCalendar(year, monthOfYear, dayOfMonth)
        transferViewModel!!.paymentDate = if (DateUtils.isToday(selectedDate.timeInMillis)) null else LocalDate.fromCalendarFields(selectedDate)
        if (clearingView!!.isShown && !DateUtils.isToday(selectedDate.timeInMillis)) {
            setClearingTypeField(ClearingChoice.Standard)
        }
        refreshView()
    }

    /**
     * A null mode leaves the form as it is. The view may still be null when this runs before
     * onCreateView.
     */
    private fun updateMode() {
        when (mode) {
            EditMode.ReadOnly -> enableForm(view, false)
            EditMode.New, EditMode.Edit -> enableForm(view, true)
            null -> {}
        }
    }

    // The edit mode is kept in the fragment arguments
    var mode: EditMode?
        get() = requireArguments().getSerializable(DATA_MODE) as EditMode?
        set(mode) {
            requireArguments().putSerializable(DATA_MODE, mode)
            // Every mode change immediately enables or disables the form.
            updateMode()
        }

    override fun edit() {
        mode = EditMode.Edit
    }

    /**
     * With no loaded details, setTransferData returns early and only the switch to read-only takes
     * effect.
     */
    override fun cancel() {
        setTransferData(outboxPaymentDetailsAccount)
        readonly()
    }

    fun readonly() {
        mode = EditMode.ReadOnly
    }

    /**
     * Stores the choice and submits at once, to the outbox or as an unconfirmed direct transfer
     * depending on isOutbox.
     */
    fun setClearingType(clearing: ClearingChoice?) {
        transferViewModel!!.clearingChoice = clearing
        if (isOutbox) {
            addToOutbox(R.id.action_outbox)
        } else {
            doTransfer(ObjectMapper.convertToPaymentTransfer(transferViewModel!!, false))
        }
    }

    /**
     * Skipped while another task runs. running() marks this fragment busy until the listener
     * completes.
     */
    private fun getAccounts() {
        if (!isRunning) {
            showProgressIndicator()
            running()
            AccountService.getAccounts(AccountsListener(this))
        }
    }

    override fun deleteFromOutbox() {
        if (!isRunning) {
            showProgressIndicator()
            running()
            // Deletes exactly one outbox entry, the model's own.
            OutboxService.deletePayments(arrayOf(transferViewModel!!.entityKey),
                    DeleteFromOutboxListener(this))
        }
    }

    override fun payFromOutbox() {
        if (!isRunning) {
            showProgressIndicator()
            running()
            // Pays exactly one outbox entry, the model's own.
            OutboxService.payPayments(arrayOf(transferViewModel!!.entityKey),
                    PayFromOutboxListener(this))
        }
    }

    protected fun creditorReferenceEnabled(): Boolean {
        // The preference defaults to false, so reference fields stay hidden until it has been
        // turned on.
        return PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.useCreditorReference, false)
    }

    /**
     * When the preference is off, the references are cleared in the model and on screen.
     * setText("") fires the watchers, so the model ends up holding "" rather than null.
     */
    fun adjustCreditorReference() {
        if (transferViewModel == null) {
            return
        }
        val creditorReferenceEnabled = creditorReferenceEnabled()
        if (!creditorReferenceEnabled) {
            transferViewModel!!.creditorResource?.creditorReference = null
            transferViewModel!!.creditorResource?.endToEndReference = null
            creditorReferenceView!!.setText("")
            end2EndView!!.setText("")
        }
        val view = requireView()
        var viewById: View? = view.findViewById(R.id.transfer_creditor_reference_layout)
        viewById?.visibility = if (creditorReferenceEnabled)
            View.VISIBLE
        else
            View.GONE
        viewById = view.findViewById(R.id.transfer_end_to_end_layout)
        viewById?.visibility = if (creditorReferenceEnabled)
            View.VISIBLE
        else
            View.GONE
    }

    /**
     * Locks the form before sending, so it stays read-only while the transfer runs.
     */
    protected open fun doTransfer(payment: PaymentTransfer?) {
        mode = EditMode.ReadOnly
        TransferService.doTransfer(DoTransferListener(this), payment)
    }

    /**
     * Visibility here depends only on whether the model has a creditor reference, not on the
     * preference that adjustCreditorReference uses.
     */
    fun toggleShowCreditorReference() {
        if (transferViewModel == null) {
            return
        }
        val isCreditorReferenceAvailable = !TextUtils.isEmpty(transferViewModel!!.creditorReference)
        val view = requireView()
        var viewById: View? = view.findViewById(R.id.transfer_creditor_reference_layout)
        viewById?.visibility = if (isCreditorReferenceAvailable)
            View.VISIBLE
        else
            View.GONE
        viewById = view.findViewById(R.id.transfer_end_to_end_layout)
        viewById?.visibility = if (isCreditorReferenceAvailable)
            View.VISIBLE
        else
            View.GONE
    }

    /**
     * Reports loaded as soon as any model exists, even an empty one.
     */
    override fun isLoaded(): Boolean {
        return transferViewModel != null
    }

    /**
     * Loads the unsigned outbox transfer for the argument item's entityKey. The result is kept for
     * cancel() and rendered through setTransferData.
     */
    override fun getTaskProvider(): TaskProvider<Void, OutboxPaymentDetailsTransfer> {
        return object : TaskProvider<Void, OutboxPaymentDetailsTransfer>() {
            override fun loadData(listener: AbstractResponseListener<OutboxPaymentDetailsTransfer>): AbstractAsync.AsyncTaskWrapper<Void, OutboxPaymentDetailsTransfer> {
                return OutboxService.getUnsignedTransfer(outboxListItem!!.outboxPayment!!.entityKey, listener)
            }

            override fun dataLoaded(result: OutboxPaymentDetailsTransfer?) {
                outboxPaymentDetailsAccount = result
                setTransferData(outboxPaymentDetailsAccount)
            }
        }
    }

    /**
     * An unchecked cast of the same model instance, so writes through it change transferViewModel
     * directly.
     */
    val transferObject: Payment<PaymentResourceCreditorAccount>?
        get() = transferViewModel as Payment<PaymentResourceCreditorAccount>?

    fun onPaymentDone(result: StatusMessage?) {
        // A null result triggers the success toast, with a separate message for Express clearing.
        // The form is reset and the host notified whatever the result.
        if (result == null) {
            if (transferViewModel!!.clearingChoice === ClearingChoice.Express) {

                DefaultToast.createText(mobilbankApplication,
                        resources.getString(R.string.transfer_straksclearing_success_label), Toast.LENGTH_LONG).show()
            } else {
                DefaultToast.createText(mobilbankApplication, R.string.transfer_success_label, Toast.LENGTH_LONG).show()
            }
        }
        resetDataSet()
        callback!!.onPaymentOrTransferFromOutboxSucceeded()
    }

    protected fun removeError(view: EditText?) {
        if (view != null) {
            view.error = null
            view.clearFocus()
        }
    }

    /**
     * Only stores the choice. Unlike setClearingType, it sends nothing.
     */
    fun setClearingTypeField(clearing: ClearingChoice?) {
        transferViewModel!!.clearingChoice = clearing
    }

    /**
     * Creates the sender resource if missing, or else updates its id and looked-up account. The
     * view is not redrawn.
     */
    fun setFromAccount(accountId: String?) {
        if (transferViewModel!!.debtorResource == null) {
            transferViewModel!!.debtorResource = PaymentResourceAccount.create(accountId)
        } else {
            transferViewModel!!.debtorResource?.id = accountId
            transferViewModel!!.debtorResource?.account = AccountService.getAccountById(accountId)
        }
    }

    fun setToAccount(accountId: String?) {
        if (transferViewModel!!.creditorResource == null) {
            // A missing receiver resource is built from the looked-up account, so it depends on
            // AccountService knowing that id.
            transferViewModel!!.creditorResource = PaymentResourceCreditorAccount.create(AccountService.getAccountById(accountId))
        } else {
            transferViewModel!!.creditorResource?.id = accountId
            transferViewModel!!.creditorResource?.account = AccountService.getAccountById(accountId)
        }
    }

    fun setCreditorReference(reference: String?) {
        // The reference is dropped when there is no receiver resource.
        if (transferViewModel!!.creditorResource != null) {
            transferViewModel!!.creditorResource?.creditorReference = reference
        }
    }

    fun setAmount(amount: Amount?) {
        // Throws on a null amount.
        transferViewModel!!.amount = amount!!
    }

    fun showSoftKeyboard(view: View) {
        // The keyboard is requested only if the view actually took focus.
        if (view.requestFocus()) {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard(v: View) {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromInputMethod(v.windowToken, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The ids and name go into the existing template, and are stored nowhere when it is null, but
     * the name is still shown and the creditor row enabled.
     */
    fun creditorChosen(creditorId: Long, paymentId: Long, creditorName: String?) {
        transferViewModel!!.creditorResource?.creditorTemplate?.creditorId = creditorId
        transferViewModel!!.creditorResource?.creditorTemplate?.creditorName = creditorName
        transferViewModel!!.creditorResource?.creditorTemplate?.creditorPaymentId = paymentId
        creditorNameTextView!!.text = creditorName
        enableCreditor(true)
    }

    /**
     * Hides the creditor row only if no creditor name was chosen earlier.
     */
    fun creditorCancelled() {
        if (creditorName.isEmpty())
            enableCreditor(false)
    }

    private val creditorName: String
        get() = creditorNameTextView!!.text.toString()

    /**
     * Keeps the checkbox, the name and the name row consistent. Disabling also clears the shown
     * name. Requires useCreditor to be assigned and the view to exist.
     */
    private fun enableCreditor(enable: Boolean) {
        showCreditor = enable
        if (!enable) {
            creditorNameTextView!!.text = ""
        }
        useCreditor.isChecked = enable
        requireView().findViewById<View>(R.id.payment_creditor_name).visibility = if (enable) View.VISIBLE else View.GONE
    }

    /**
     * Host hooks for the picker-style fields, each triggered by the matching tap handler in
     * setupInputFields.
     */
    interface Callback {
        fun onFromAccountClicked(senderAccountNo: String?)

        fun onAmountClicked(amount: Amount?, senderAccountNo: String?)

        fun onToAccountClicked()

        fun onCurrencyClicked(currencyType: CurrencyType?)

        fun onClearingChoiceClicked(clearingChoice: ClearingChoice?)
    }

    /**
     * A first tap on a field showing an error, while another view has focus, only brings the error
     * into focus. Otherwise the tap asks the host to edit the transfer at the view's tagged Page,
     * or at SENDER_ACCOUNT when there is no Page tag.
     */
    private inner class ClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            val editText = v as EditText
            if (editText.error != null && activity!!.currentFocus != editText) {
                showError(editText)
            } else {
                callback!!.onEditTransfer(transferViewModel, (if (v.tag is Page) v.tag else Page.SENDER_ACCOUNT) as Page?)
            }
        }
    }

    /**
     * The length limits match the validation in hasErrors. DATA_TRANSFER is the key for the model
     * in both the arguments and the saved state.
     */
    companion object {
        const val MAX_LENGTH_END_TO_END = 35
        const val MIN_LENGTH_END_TO_END = 0
        const val MAX_LENGTH_CREDITOR_REFERENCE = 35
        const val MIN_LENGTH_CREDITOR_REFERENCE = 4
        const val REQUEST_CODE_TRANSFER = 113
        private val DATA_TRANSFER = AbstractTransferFragmentNoWizard::class.java!!.getName() + ".TransferVO"
        private val DATA_OUTBOX_LIST_ITEM = AbstractTransferFragmentNoWizard::class.java!!.getName() + ".DATA_OUTBOX_LIST_ITEM"
        private val DATA_MODE = AbstractTransferFragmentNoWizard::class.java!!.getName() + ".Mode"
        private val DATE_DIALOG_TAG = AbstractTransferFragmentNoWizard::class.java!!.getName() + ".DATE_TAG"

        /**
         * New-mode arguments. The sender is preset to the default payment account when one exists,
         * and otherwise the model starts empty.
         */
        fun newArguments(): Bundle {
            val b = Bundle()
            val mDefaultPaymentAccountId = AccountService.getDefaultPaymentAccountId()
            if (mDefaultPaymentAccountId != null) {
                val transferViewModel = TransferViewModel()
                val accountResource = PaymentResourceAccount()
                accountResource.id = mDefaultPaymentAccountId
                accountResource.account = AccountService.getAccountById(mDefaultPaymentAccountId)
                transferViewModel.debtorResource = accountResource
                b.putSerializable(DATA_TRANSFER, transferViewModel)
            } else {
                b.putSerializable(DATA_TRANSFER, TransferViewModel())
            }
            b.putSerializable(DATA_MODE, EditMode.New)
            return b
        }

        /**
         * New-mode arguments for a given account, which must not be null. The amount starts at 0
         * in that account's currency.
         */
        fun newArguments(account: AccountImpl?): Bundle {
            val b = Bundle()
            val transferViewModel = TransferViewModel()
            val accountResource = PaymentResourceAccount()
            accountResource.id = account!!.id
            accountResource.account = account
            transferViewModel.debtorResource = accountResource
            transferViewModel.amount = Amount(0, account.currency)
            b.putSerializable(DATA_TRANSFER, transferViewModel)
            b.putSerializable(DATA_MODE, EditMode.New)
            return b
        }

        /**
         * Read-only arguments carrying no model, so transferViewModel stays null until the task
         * provider's dataLoaded fills it through setTransferData.
         */
        fun newArguments(item: OutboxListItem?): Bundle {
            val b = Bundle()
            b.putSerializable(DATA_OUTBOX_LIST_ITEM, item)
            b.putSerializable(DATA_MODE, EditMode.ReadOnly)
            return b
        }

    }
}
