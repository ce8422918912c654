/*
 * Runs a money-transfer form that shows a TransferViewModel as tap-only fields, checks it, and
 * then sends it either as a direct transfer or to the outbox. The model is read from the arguments
 * bundle, or from saved state when there are no arguments, or it is loaded from the outbox through
 * getTaskProvider. refreshView draws the model, and the host's editor pages send changed models
 * back through onActivityResult and the setTransferData overloads. doTransfer and
 * processOutboxRequest both lock the form with mode ReadOnly while the request runs. They turn
 * clearing, confirmation and duplicate errors into questions for the TransferCallback, whose
 * answers come back through setClearingType, duplicateConfirmedPay or duplicateConfirmed. The mode
 * is kept in the arguments bundle, so every mode change re-enables or disables the form.
 */
package dk.daldelia.android.transfer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.TaskManagerFragment
import dk.daldelia.android.TaskProvider
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.account.model.CreditorPayment
import dk.daldelia.android.account.model.Payment
import dk.daldelia.android.account.model.PaymentResourceAccount
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount
import dk.daldelia.android.account.model.AccountsResponse
import dk.daldelia.android.account.model.BankInfo
import dk.daldelia.android.account.service.AccountService
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.integration.BankDayService
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.integration.RestApiException
import dk.daldelia.android.AbstractTransactionResponseListener
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.sharedpayment.AccountFormatter
import dk.daldelia.android.sharedpayment.EditMode
import dk.daldelia.android.sharedpayment.OutboxService
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper
import dk.daldelia.android.sharedpayment.TransferService
import dk.daldelia.android.sharedpayment.model.ClearingChoice
import dk.daldelia.android.sharedpayment.model.PaymentTransfer
import dk.daldelia.android.sharedpayment.outbox.OutboxActionInterface
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem
import dk.daldelia.android.sharedpayment.outbox.TransferCallback
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer
import dk.daldelia.android.sharedpayment.wizard.AbstractWizardFormActivity
import dk.daldelia.android.task.AbstractAsync
import java.util.ArrayList

/**
 * The task type parameters tie this fragment to loading an OutboxPaymentDetailsTransfer, which
 * getTaskProvider fetches when the fragment is opened on an outbox item. doTransfer and
 * processOutboxRequest are open, so subclasses can change how submissions are sent.
 */
abstract class AbstractTransferFragment :
    TaskManagerFragment<Void, OutboxPaymentDetailsTransfer>(),
    OutboxActionInterface {
    /**
     * Set in onAttach by casting the host activity, so the host must implement TransferCallback or
     * the cast throws. Edit requests, confirmation questions and every success or failure are
     * reported through it.
     */
    protected var callback: TransferCallback? = null
    /**
     * Holds all form state and is null until onActivityCreated sets it. Most methods dereference
     * it with !!, so they must not run before then.
     */
    protected var transfer: TransferViewModel? = null
    /**
     * Keeps the payload last built by pay(), so duplicateConfirmedPay can send it again with the
     * current date, clearing choice and duplicate flag.
     */
    protected var mPaymentTransfer: PaymentTransfer? = null
    /**
     * The EditText references below are assigned in onActivityCreated through setupEditText. Each
     * one is also registered in allEditText.
     */
    protected var senderAccountView: EditText? = null
    protected var amountView: EditText? = null
    protected var dateView: EditText? = null
    protected var receiverAccountNameView: EditText? = null
    protected var receiverRegNoView: EditText? = null
    protected var receiverAccountNumberView: EditText? = null
    protected var creditorReferenceView: EditText? = null
    protected var end2EndView: EditText? = null
    /**
     * Read by setClearingType to decide whether an answered clearing question is sent again to the
     * outbox or as a direct transfer.
     */
    var isOutbox: Boolean = false
    /**
     * Stored in the arguments bundle rather than in a field, so it survives re-creation.
     * requireArguments() throws if the fragment was created without arguments.
     */
    protected var mode: EditMode?
        get() = requireArguments().getSerializable(DATA_MODE) as EditMode?
        set(mode) {
            requireArguments().putSerializable(DATA_MODE, mode)
            // The setter redraws the enabled state at once, so assigning mode is enough to lock or
            // unlock the form.
            updateMode()
        }

    /**
     * This label and the progress bar below are switched by showCreditorBankName while the
     * bank-name lookup runs.
     */
    internal var bankNameTextView: TextView? = null
    internal var receiverAccountProgressBar: ProgressBar? = null

    private var receiverAccountIdContainer: View? = null
    private var receiverAccountRowView: View? = null
    private var receiverMessageView: EditText? = null
    private var senderMessageView: EditText? = null
    private var clearingView: EditText? = null
    private var currencyView: EditText? = null
    /**
     * Comes from arguments built by newArguments(OutboxListItem). The task provider uses its
     * entityKey to load the stored transfer.
     */
    private var outboxListItem: OutboxListItem? = null
    /**
     * The last outbox details loaded from the server. cancel() puts the form back to this copy and
     * drops unsaved edits.
     */
    private var outboxPaymentDetailsAccount: OutboxPaymentDetailsTransfer? = null
    /**
     * The registration number of the last bank-name lookup that was started. A refresh with the
     * same receiver therefore does not send the request again.
     */
    private var mRegNumber: String? = ""

    /**
     * Filled by setupEditText, so removeAllErrors can clear errors and focus on every form field
     * in one pass.
     */
    private val allEditText: MutableList<EditText?> = ArrayList()

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // A cast of a non-null activity that does not implement TransferCallback throws
        // ClassCastException here.
        this.callback = activity as TransferCallback?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Only inflates the layout. The child views are looked up in onActivityCreated, where
        // requireView() is available.
        return inflater.inflate(R.layout.transfer, container, false)
    }

    /**
     * Wires every field and then chooses the data source. Arguments win whenever they exist, so
     * savedInstanceState is read only when the fragment has no arguments.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        senderAccountView = setupEditText(R.id.transfer_sender_accountid, Page.SENDER_ACCOUNT)
        amountView = setupEditText(R.id.transfer_amount, Page.AMOUNT)
        dateView = setupEditText(R.id.transfer_date, Page.TRANSFER_DATE)
        senderMessageView = setupEditText(R.id.transfer_sender_msg, Page.SENDER_MESSAGE)
        // The name, registration-number and account-number fields all carry Page.RECEIVER_ACCOUNT,
        // so tapping any of them opens the same receiver editing page.
        receiverAccountNameView = setupEditText(R.id.transfer_receiver_accountid, Page.RECEIVER_ACCOUNT)
        receiverRegNoView = setupEditText(R.id.transfer_receiver_req_number, Page.RECEIVER_ACCOUNT)
        receiverAccountNumberView = setupEditText(R.id.transfer_receiver_account_number, Page.RECEIVER_ACCOUNT)
        receiverAccountIdContainer = requireView().findViewById(R.id.transfer_receiver_account_layout)
        receiverMessageView = setupEditText(R.id.transfer_receiver_msg, Page.RECEIVER_MESSAGE)
        creditorReferenceView = setupEditText(R.id.transfer_creditor_reference, Page.CREDITOR_REFERENCE)
        end2EndView = setupEditText(R.id.transfer_end_to_end, Page.END_TO_END)
        currencyView = setupEditText(R.id.transfer_currency, Page.CURRENCY)
        clearingView = setupEditText(R.id.transfer_clearing, Page.CLEARING)
        receiverAccountRowView = findViewById(R.id.transfer_receiver_account_row)
        receiverAccountProgressBar = findViewById(R.id.progressBarCircleBankName) as ProgressBar
        bankNameTextView = findViewById(R.id.transfer_receiver_account_bank_text) as TextView
        var argData: Bundle? = savedInstanceState
        if (arguments != null) {
            argData = arguments
        }

        // A transfer that is already present on this instance is kept. Otherwise it comes from the
        // bundle, which may leave it null, as with outbox arguments that hold no DATA_TRANSFER.
        // Only when there is no bundle at all does it start as an empty model.
        if (transfer == null && argData != null) {
            transfer = argData.getSerializable(DATA_TRANSFER) as TransferViewModel?
        } else if (transfer == null) {
            transfer = TransferViewModel()
        }

        outboxListItem = argData!!.getSerializable(DATA_OUTBOX_LIST_ITEM) as OutboxListItem?

        refreshView()
        updateMode()
        adjustCreditorReference()
    }

    override fun onResume() {
        super.onResume()
        // Clears error markers and focus left over from an earlier validation, so a returning user
        // does not see stale errors.
        removeAllErrors()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so it can be restored, but onActivityCreated reads it back only when the fragment
        // has no arguments.
        outState.putSerializable(DATA_TRANSFER, transfer)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // When this page becomes visible and the host holds details for the transfer's entityKey,
        // the form is reloaded from them. This reload also resets the form and starts an account
        // fetch.
        if (isVisibleToUser && transfer != null && callback != null && callback!!.getDetails(transfer!!.entityKey) != null) {
            setTransferData(callback!!.getDetails(transfer!!.entityKey))
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // Only a successful result from the transfer wizard is handled. The parsed object replaces
        // the whole model and the cast fails if it is not a TransferViewModel. Any other request
        // code or a cancelled result is ignored.
        if (requestCode == REQUEST_CODE_TRANSFER && resultCode == Activity.RESULT_OK) {
            this.transfer =
                AbstractWizardFormActivity.parseTransfer(data) as TransferViewModel
            refreshView()
        }
    }

    override fun pay() {
        // isConfirmed is the inverse of the currency-fragment setting. With the currency fragment
        // enabled the payload goes out with isConfirmed false, and it goes out with true
        // otherwise.
        pay(!TransferConfigurationProvider.getTransferConfiguration()!!.enableCurrencyFragment())
    }

    /**
     * Does nothing when there is no transfer. A missing clearing choice is sent as
     * ClearingChoice.Unknown, and the built payload is kept in mPaymentTransfer for a possible
     * duplicate resend.
     */
    fun pay(isConfirmed: Boolean) {
        if (transfer != null) {
            if (transfer!!.clearingChoice == null) {
                transfer!!.clearingChoice = ClearingChoice.Unknown
            }

            mPaymentTransfer =
                ObjectMapper.convertToPaymentTransfer(transfer, isConfirmed)

            doTransfer(mPaymentTransfer)
        }
    }

    /**
     * Second step after the host answers a duplicate question raised by doTransfer. It reuses the
     * last payload rather than rebuilding it, so only the date, clearing choice and duplicate flag
     * pick up changes. It does nothing if pay() has not run.
     */
    fun duplicateConfirmedPay() {
        if (mPaymentTransfer != null) {
            transfer!!.duplicateConfirmed = true
            mPaymentTransfer!!.paymentDate = transfer!!.paymentDate
            mPaymentTransfer!!.clearingChoice = transfer!!.clearingChoice
            mPaymentTransfer!!.duplicateConfirmed = transfer!!.duplicateConfirmed

            doTransfer(mPaymentTransfer)
        }
    }

    /**
     * The outbox counterpart of duplicateConfirmedPay: it marks the model as confirmed and repeats
     * the outbox submission.
     */
    override fun duplicateConfirmed() {
        transfer!!.duplicateConfirmed = true
        startAddToOutbox()
    }

    override fun duplicateConfirmationCancelled() {
        if (transfer != null) {
            // Clears the flag so that the next submission is not sent as already confirmed.
            transfer!!.duplicateConfirmed = false
        }
    }

    override fun startAddToOutbox() {
        if (transfer != null) {
            addToOutbox(R.id.action_outbox)
        }
    }

    /**
     * Goes ahead only when no task is running and the debtor id matches a known account. Otherwise
     * it returns without any message. The form is locked before the request, and the listener's
     * done() unlocks it again.
     */
    protected fun addToOutbox(menuId: Int) {
        val account =
            AccountService.getAccountById(transfer!!.debtorResource?.id) as Account?
        if (!isRunning && account != null) {
            running()
            mode = EditMode.ReadOnly

            processOutboxRequest(transfer)
        }
    }

    /**
     * New transfers, which have no entityKey, are created in the outbox, and existing ones are
     * updated. The listener turns the three clearing-choice error types into
     * clearingQuestionCalled, whose answer returns through setClearingType. Duplicate errors are
     * passed on with true, so the host can tell this path from doTransfer, which passes false.
     */
    protected open fun processOutboxRequest(transfer: TransferViewModel?) {
        val responseListener: AbstractResponseListener<Void?> =
            object : AbstractResponseListener<Void?>(this@AbstractTransferFragment) {
                override fun success(result: Void?) {
                    mode = EditMode.New
                    callback!!.onPaymentOrTransferToOutboxSucceeded(R.string.transfer_toOutboxUpdate_label)
                }

                override fun apiException(restApiException: RestApiException?) {
                    val ex = SharedPaymentApiExceptionWrapper(restApiException)
                    when (ex.apiExceptionType) {
                        SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS, SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_INTRADAY, SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_STRAKS ->
                            callback!!.clearingQuestionCalled(ex.apiExceptionType)

                        SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType.TRANSFER_CONFIRMATION_NEEDED -> callback!!.transferConfirmationNeeded(
                                restApiException?.getExceptionText(),
                            )

                        SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType.DUPLICATE_CONFIRMATION_NEEDED -> callback!!.duplicateConfirmationNeeded(
                                ex.sharedPaymentExceptionMessage,
                                true,
                            )

                        else -> super.apiException(restApiException)
                    }
                }

                override fun error(
                    networkError: NetworkError?,
                    result: Void?,
                ) {
                    super.error(networkError, result)
                    // On network failure the default handling runs first, then the form is
                    // re-enabled and the host is told through onFailed.
                    enableForm(view, true)
                    callback!!.onFailed()
                }

                override fun done() {
                    // Runs after success or failure. It returns the form to New and calls
                    // stopped(), which pairs with the running() call in addToOutbox.
                    mode = EditMode.New
                    stopped()
                }
            }

        if (transfer!!.entityKey == null) {
            OutboxService.createTransfer(
                ObjectMapper.convertToOutboxPaymentTransfer(transfer),
                responseListener,
            )
        } else {
            OutboxService.updateExistingTransfer(
                ObjectMapper.convertObject(transfer),
                responseListener,
            )
        }
    }

    private fun setupEditText(
        viewId: Int,
        page: Page,
    ): EditText {
        val editText = requireView().findViewById<EditText>(viewId)
        // TYPE_NULL stops the field from taking typed input, so every change goes through the
        // ClickListener and the host's editor pages. The Page tag tells the listener which page to
        // open.
        editText.inputType = InputType.TYPE_NULL
        editText.setOnClickListener(ClickListener())
        editText.tag = page
        allEditText.add(editText)
        return editText
    }

    /**
     * Clears old markers and then runs every check without stopping early. Each failing field gets
     * its message, and only the first failure found is returned through registerError and focused.
     * Returns true when at least one check failed.
     */
    override fun hasErrors(): Boolean {
        removeAllErrors()
        var editTextWithError: EditText? = null

        // In New mode a missing debtor id reports "not defined". Otherwise, including New mode
        // with an id present, an id that AccountService cannot resolve reports "can't transfer
        // from".
        if (this.mode == EditMode.New &&
            (
                transfer!!.debtorResource?.id == null ||
                    transfer!!.debtorResource
                        ?.id
                        ?.isEmpty() == true
            )
        ) {
            editTextWithError = registerError(senderAccountView!!.id, editTextWithError, R.string.transfer_debitAccountNotDefined_error)
        } else if (AccountService.getAccountById(transfer!!.debtorResource?.id) == null) {
            editTextWithError = registerError(senderAccountView!!.id, editTextWithError, R.string.transfer_debitAccountCantTransferFrom_error)
        }

        // A missing amount counts as 0 and is reported as too small. If the size check below also
        // fails on the same field, the second setError replaces this message.
        if ((transfer!!.amount?.value ?: 0L) <= 0L) {
            editTextWithError = registerError(amountView!!.id, editTextWithError, R.string.transfer_amountTooSmall_error)
        }
        if (!AbstractService.getSessionHandler()
                .validateAmount(
                    transfer!!
                        .amount
                        ?.value ?: 0L,
                )
        ) {
            editTextWithError = registerError(amountView!!.id, editTextWithError, R.string.transfer_amountTooBig_error)
        }

        // A missing payment date passes. Only a date that is set must be a bank day.
        if (transfer!!.paymentDate != null) {
            if (!BankDayService
                    .getBankDaysHandler()
                    .isValid(transfer!!.paymentDate)
            ) {
                editTextWithError = registerError(dateView!!.id, editTextWithError, R.string.transfer_nonBankDay_error)
            }
        }

        val accountIdFormatter =
            bankConfiguration.accountIdFormatter

        // Receiver checks run only in New mode, so Edit and ReadOnly forms skip them. An id
        // shorter than regNoLength + minimumAccountNoLength is too short. For example, with
        // regNoLength 4 and a minimum of 6, a 7-character id fails and is marked on the
        // account-number field because 7 > 4, while a 3-character id is marked on the
        // registration-number field.
        if (this.mode == EditMode.New) {
            if (transfer!!.creditorResource?.id == null || transfer!!.creditorResource?.id?.isEmpty() == true) {
                editTextWithError =
                    registerError(
                        receiverAccountNameView!!.id,
                        editTextWithError,
                        R.string.transfer_creditAccountNotDefined_error,
                    )
            } else if ((transfer!!.creditorResource?.id?.length ?: 0) < (
                    accountIdFormatter.minimumAccountNoLength +
                        accountIdFormatter.regNoLength
                )
            ) {
                val v =
                    if ((transfer!!.creditorResource?.id?.length ?: 0) > accountIdFormatter.regNoLength) receiverAccountNumberView else receiverRegNoView
                editTextWithError = registerError(v!!.id, editTextWithError, R.string.transfer_creditAccountNo_error)
            } else if (transfer!!.creditorResource!!.id == transfer!!.debtorResource?.id) {
                editTextWithError = registerError(receiverAccountNameView!!.id, editTextWithError, R.string.transfer_sameAccount_error)
            }
        }

        // Reference fields are checked only when the preference is on, which matches
        // adjustCreditorReference clearing them when it is off.
        if (creditorReferenceEnabled()) {
            val creditorReference = transfer!!.creditorResource?.creditorReference
            // The creditor reference is optional, but when present it must be 4 to 35 characters
            // long. "AB1" fails, while 4 or 35 characters pass.
            if (!TextUtils.isEmpty(creditorReference)) {
                if (creditorReference!!.length < MIN_LENGTH_CREDITOR_REFERENCE ||
                    creditorReference.length > MAX_LENGTH_CREDITOR_REFERENCE
                ) {
                    editTextWithError = registerError(creditorReferenceView!!.id, editTextWithError, R.string.transfer_creditorReference_error)
                }
            }

            val endToEndReference = transfer!!.creditorResource?.endToEndReference
            if (!TextUtils.isEmpty(endToEndReference) && endToEndReference != null) {
                // The end-to-end reference has only an upper bound of 35 characters. An empty one
                // passes.
                if (endToEndReference.length > MAX_LENGTH_END_TO_END) {
                    editTextWithError = registerError(end2EndView!!.id, editTextWithError, R.string.transfer_endToEndReference_error)
                }
            }
        }

        if (editTextWithError != null) {
            // registerError's requestFocus calls leave focus on the last failing field, so focus
            // is moved back to the first one here.
            showError(editTextWithError)
        }

        return (editTextWithError != null)
    }

    protected fun registerError(
        viewId: Int,
        firstError: EditText?,
        errorMessageId: Int,
    ): EditText? {
        val et = setErrorOnTextView(viewId, errorMessageId)
        // The first error found is kept for focusing, and later errors only add their markers.
        return firstError ?: et
    }

    private fun setErrorOnTextView(
        viewId: Int,
        stringId: Int,
    ): EditText {
        // Looks the field up by id in the fragment's view rather than using the stored references,
        // so any id in the layout works.
        val textView = requireView().findViewById<EditText>(viewId)
        textView.requestFocus()
        textView.error = getString(stringId)
        return textView
    }

    protected fun showError(editText: EditText) {
        // Turns on focusable-in-touch-mode just long enough for requestFocus to succeed on a touch
        // screen, which shows the field's error popup. It is turned off again so later taps reach
        // the click listener.
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        editText.isFocusableInTouchMode = false
    }

    protected fun removeAllErrors() {
        for (et in allEditText) {
            // The entries come from setupEditText and are never null, so the !! holds once
            // onActivityCreated has run.
            et!!.setError(null)
            if (et.hasFocus()) et.clearFocus()
        }
    }

    /**
     * Draws the model into the fields and does nothing when there is no model. The amount is
     * formatted in the debtor account's currency, or in the app-wide currency when that account is
     * unknown, and a missing amount is shown as 0.
     */
    private fun refreshView() {
        if (transfer == null) {
            return
        }

        senderAccountView!!.setText(
            AccountFormatter.getAccountText(
                transfer!!
                    .debtorResource
                    ?.id,
            ),
        )

        val account =
            AccountService.getAccountById(transfer!!.debtorResource?.id) as Account?
        val currency =
            if (account != null) account.currency else MobilebankConfiguration.getInstance().currency
        amountView!!.setText(bankConfiguration.formatAmount(Amount(if (transfer!!.amount != null) transfer!!.amount!!.value else 0, currency), false))
        dateView!!.setText(
            bankConfiguration.formatDate(
                transfer!!
                    .transferDate,
            ),
        )
        senderMessageView!!.setText(transfer!!.debtorResource?.message)
        receiverMessageView!!.setText(transfer!!.creditorResource?.message)

        var hasNumbers = false
        // The receiver block is drawn only when the creditor id passes the formatter's check.
        // Otherwise the fallback below shows an empty name field.
        if (!TextUtils.isEmpty(transfer!!.creditorResource?.id)) {
            val accountIdFormatter =
                bankConfiguration.accountIdFormatter
            if (accountIdFormatter.isValid(transfer!!.creditorResource?.id)) {
                hasNumbers = true
                val receiverAccount =
                    AccountService.getAccountById(transfer!!.creditorResource?.id) as Account?
                receiverAccountIdContainer!!.visibility = if ((receiverAccount == null) && TextUtils.isEmpty(transfer!!.creditorResourceName)) View.VISIBLE else View.GONE
                receiverAccountNameView!!.visibility = if ((receiverAccount != null) || !TextUtils.isEmpty(transfer!!.creditorResourceName)) View.VISIBLE else View.GONE

                receiverAccountNameView!!.setText(
                    if (TextUtils.isEmpty(transfer!!.creditorName)) AccountFormatter.getAccountText(transfer!!.creditorResource?.id) else transfer!!.creditorName,
                )
                receiverRegNoView!!.setText(accountIdFormatter.getRegNumber(transfer!!.creditorResource?.id))
                receiverAccountNumberView!!.setText(accountIdFormatter.getAccountNumber(transfer!!.creditorResource?.id))
                receiverAccountRowView!!.setPadding(
                    receiverAccountRowView!!.paddingLeft,
                    receiverAccountRowView!!.paddingTop,
                    receiverAccountRowView!!.paddingRight,
                    0,
                )

                // Starts the bank-name lookup for the receiver's registration number.
                // showCreditorBankName skips the request when that number has not changed.
                val regNumber = accountIdFormatter.getRegNumber(transfer!!.creditorResource?.id)
                showCreditorBankName(regNumber)
            }
        }

        // With no valid creditor id the name field is shown blank, with a bottom padding of 10
        // instead of 0.
        if (!hasNumbers) {
            receiverAccountIdContainer!!.visibility = View.GONE
            receiverAccountNameView!!.visibility = View.VISIBLE
            receiverAccountNameView!!.setText(null)
            receiverAccountRowView!!.setPadding(
                receiverAccountRowView!!.paddingLeft,
                receiverAccountRowView!!.paddingTop,
                receiverAccountRowView!!.paddingRight,
                10,
            )
        }

        creditorReferenceView!!.setText(transfer!!.creditorResource?.creditorReference)
        end2EndView!!.setText(transfer!!.creditorResource?.endToEndReference)

        // Drawing the view also changes the model. With the currency fragment enabled, a missing
        // or Unknown clearing choice becomes Standard, and a later pay() sends that value.
        if (TransferConfigurationProvider.getTransferConfiguration()!!.enableCurrencyFragment()) {
            if (transfer!!.clearingChoice == null || transfer!!.clearingChoice == ClearingChoice.Unknown) {
                transfer!!.clearingChoice = ClearingChoice.Standard
            }
        }
        currencyView!!.setText(
            transfer!!.amount?.currency.toString(),
        )
        // The clearing field is written only for a known choice. Otherwise its text stays as it
        // was.
        if (transfer!!.clearingChoice != null && transfer!!.clearingChoice != ClearingChoice.Unknown) {
            clearingView!!.setText(transfer!!.clearingChoice!!.titleId)
        }
    }

    /**
     * Empty registration numbers and the number last looked up are skipped. mRegNumber is set
     * before the request is sent, so repeated refreshes do not send it twice. A failed lookup is
     * not retried until a different number has been seen.
     */
    private fun showCreditorBankName(regNumber: String?) {
        if (TextUtils.isEmpty(regNumber)) {
            return
        }

        if (mRegNumber != regNumber) {
            mRegNumber = regNumber
            // While the lookup runs, the spinner replaces the label. Success shows the bank name,
            // failure shows the network error message, and done() hides the spinner either way.
            receiverAccountProgressBar!!.visibility = View.VISIBLE
            bankNameTextView!!.visibility = View.INVISIBLE
            bankNameTextView!!.text = ""

            val bankInfoResponseListener: AbstractResponseListener<BankInfo> =
                object : AbstractResponseListener<BankInfo>(this@AbstractTransferFragment) {
                    override fun success(result: BankInfo?) {
                        bankNameTextView!!.text = result?.name
                        bankNameTextView!!.visibility = View.VISIBLE
                    }

                    override fun error(networkError: NetworkError?, result: BankInfo?) {
                        bankNameTextView!!.text = networkError!!.message
                        bankNameTextView!!.visibility = View.VISIBLE
                    }

                    override fun done() {
                        receiverAccountProgressBar!!.visibility = View.GONE
                    }
                }
            AccountService.getBankName(bankInfoResponseListener, regNumber!!)
        }
    }

    /**
     * Builds a fresh model with empty debtor and creditor resources, a zero amount and no date. It
     * then redraws and starts an account fetch. The setTransferData overloads call this and then
     * replace or fill the model, so the account fetch is the lasting effect for them.
     */
    fun resetDataSet() {
        transfer = TransferViewModel()
        transfer!!.debtorResource = PaymentResourceAccount()
        transfer!!.creditorResource = PaymentResourceCreditorAccount()
        transfer!!.amount = Amount(0)
        transfer!!.paymentDate = null

        updateMode()
        refreshView()

        getAccounts()
    }

    /**
     * Expects a non-null payment and throws otherwise. The whole model is rebuilt from it after
     * the reset.
     */
    fun setTransferData(payment: PaymentTransfer?) {
        resetDataSet()

        transfer = TransferViewModel.getTransferViewModel(payment!!)
        removeAllErrors()
        refreshView()
    }

    /**
     * A null result is ignored. After loading, the reference rows are shown or hidden depending on
     * whether the transfer carries a creditor reference.
     */
    fun setTransferData(transferResult: OutboxPaymentDetailsTransfer?) {
        if (transferResult == null) {
            return
        }

        resetDataSet()

        transfer =
            TransferViewModel.getTransferViewModel(transferResult)
        removeAllErrors()
        refreshView()
        toggleShowCreditorReference()
    }

    /**
     * A null payment is ignored. Otherwise only the amount, both resources and the creditor name
     * are copied onto the reset model, so other fields keep their reset values.
     */
    fun setTransferData(payment: CreditorPayment<PaymentResourceCreditorAccount>?) {
        if (payment == null) {
            return
        }

        resetDataSet()

        transfer!!.amount = payment.amount
        transfer!!.debtorResource = payment.debtorResource
        transfer!!.creditorResource = payment.creditorResource as PaymentResourceCreditorAccount
        transfer!!.creditorName = payment.creditorName
        removeAllErrors()
        refreshView()
    }

    private fun updateMode() {
        // A null mode leaves the form's enabled state unchanged.
        when (mode) {
            EditMode.ReadOnly -> enableForm(view, false)
            EditMode.New, EditMode.Edit -> enableForm(view, true)
            else -> {}
        }
    }

    override fun edit() {
        mode = EditMode.Edit
    }

    /**
     * Goes back to the last loaded outbox copy and locks the form. If nothing was loaded,
     * setTransferData returns early and only the mode changes.
     */
    override fun cancel() {
        setTransferData(outboxPaymentDetailsAccount)
        readonly()
    }

    fun readonly() {
        mode = EditMode.ReadOnly
    }

    /**
     * Receives the host's answer to clearingQuestionCalled. The submission is sent again with the
     * chosen clearing, through the outbox or as a direct transfer depending on isOutbox. A direct
     * transfer is rebuilt from the model with isConfirmed false, and mPaymentTransfer is left
     * unchanged.
     */
    fun setClearingType(choice: ClearingChoice?) {
        if (transfer != null) transfer!!.clearingChoice = choice
        if (isOutbox) {
            addToOutbox(R.id.action_outbox)
        } else {
            doTransfer(ObjectMapper.convertToPaymentTransfer(transfer, false))
        }
    }

    /**
     * Skipped while any task is running, for example a submission in progress. Otherwise it marks
     * the fragment as running until the request completes, and done() releases that state and
     * hides the indicator.
     */
    private fun getAccounts() {
        if (isRunning) {
            return
        }

        showProgressIndicator()
        running()
        val responseListener: AbstractResponseListener<AccountsResponse> =
            object : AbstractResponseListener<AccountsResponse>(this@AbstractTransferFragment) {
                override fun done() {
                    super.done()
                    stopped()
                    hideProgressIndicator()
                }

                override fun success(accountsResponse: AccountsResponse?) {
                }
            }

        AccountService.getAccounts(responseListener)
    }

    /**
     * Deletes only this transfer, by its entityKey. The guard on isRunning stops a second tap from
     * starting a parallel request.
     */
    override fun deleteFromOutbox() {
        if (isRunning) {
            return
        }

        showProgressIndicator()
        running()
        OutboxService.deletePayments(
            arrayOf<Any?>(transfer!!.entityKey),
            object : AbstractResponseListener<Void?>(this@AbstractTransferFragment) {
                override fun success(result: Void?) {
                    callback!!.onDeletionFromOutboxSucceeded()
                }

                override fun done() {
                    super.done()
                    stopped()
                    hideProgressIndicator()
                }
            },
        )
    }

    /**
     * Pays only this stored outbox transfer, by its entityKey, with the same running guard and
     * cleanup as deleteFromOutbox.
     */
    override fun payFromOutbox() {
        if (isRunning) {
            return
        }

        showProgressIndicator()
        running()
        OutboxService.payPayments(
            arrayOf<Any?>(transfer!!.entityKey),
            object : AbstractTransactionResponseListener(this@AbstractTransferFragment) {
                override fun success(result: StatusMessage?) {
                    callback!!.onPaymentOrTransferFromOutboxSucceeded()
                }

                override fun done() {
                    super.done()
                    stopped()
                    hideProgressIndicator()
                }
            },
        )
    }

    protected fun creditorReferenceEnabled(): Boolean {
        // The preference defaults to off, so reference fields are hidden and not checked unless
        // the user enabled them.
        return PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.useCreditorReference, false)
    }

    /**
     * When the preference is off, the references are wiped from both the model and the fields, so
     * hidden values are neither checked nor sent. Both layouts are shown or hidden together, and a
     * layout missing from the inflated view is skipped.
     */
    fun adjustCreditorReference() {
        if (transfer == null) {
            return
        }

        val useCreditorReference = creditorReferenceEnabled()

        if (!useCreditorReference) {
            transfer!!.creditorResource?.creditorReference = null
            transfer!!.creditorResource?.endToEndReference = null
            creditorReferenceView!!.setText("")
            end2EndView!!.setText("")
        }

        val view = this.view

        var layout = view!!.findViewById<View?>(R.id.transfer_creditor_reference_layout)
        if (layout != null) {
            layout.visibility = if (useCreditorReference) View.VISIBLE else View.GONE
        }

        layout = view.findViewById<View?>(R.id.transfer_end_to_end_layout)
        if (layout != null) {
            layout.visibility = if (useCreditorReference) View.VISIBLE else View.GONE
        }
    }

    /**
     * Unlike adjustCreditorReference, visibility here depends only on whether the loaded transfer
     * has a creditor reference, not on the preference. The end-to-end row follows the creditor
     * reference too.
     */
    fun toggleShowCreditorReference() {
        if (transfer == null) return

        val showCreditorReference = !TextUtils.isEmpty(transfer!!.creditorReference)

        val view = this.view

        var layout = view!!.findViewById<View?>(R.id.transfer_creditor_reference_layout)
        if (layout != null) {
            layout.visibility = if (showCreditorReference) View.VISIBLE else View.GONE
        }

        layout = view.findViewById<View?>(R.id.transfer_end_to_end_layout)
        if (layout != null) {
            layout.visibility = if (showCreditorReference) View.VISIBLE else View.GONE
        }
    }

    fun getTransferObject(): Payment<PaymentResourceCreditorAccount> {
        // The cast to a non-null type throws when transfer is null, so callers must wait until the
        // model exists.
        return transfer as Payment<PaymentResourceCreditorAccount>
    }

    override fun getTaskProvider(): TaskProvider<Void, OutboxPaymentDetailsTransfer> {
        return object : TaskProvider<Void, OutboxPaymentDetailsTransfer>() {
            override fun loadData(listener: AbstractResponseListener<OutboxPaymentDetailsTransfer>): AbstractAsync.AsyncTaskWrapper<Void, OutboxPaymentDetailsTransfer> {
                // Needs outboxListItem from the outbox arguments and throws without it. The loaded
                // details are kept for cancel() and drawn into the form.
                return OutboxService.getUnsignedTransfer(outboxListItem!!.outboxPayment.entityKey, listener)
            }

            override fun dataLoaded(result: OutboxPaymentDetailsTransfer?) {
                outboxPaymentDetailsAccount = result
                setTransferData(outboxPaymentDetailsAccount)
            }
        }
    }

    override fun isLoaded(): Boolean {
        // Outbox arguments carry no transfer, so this stays false until the task provider's
        // dataLoaded has filled the model.
        return transfer != null
    }

    /**
     * The success toast is shown only when the server returns no status message, with its own text
     * for Express clearing. The form is reset and the host is told in every case.
     */
    protected fun onPaymentDone(result: StatusMessage?) {
        if (result == null) {
            if (transfer!!.clearingChoice == ClearingChoice.Express) {
                DefaultToast.createText(mobilbankApplication, resources.getString(R.string.transfer_straksclearing_success_label), Toast.LENGTH_LONG).show()
            } else {
                DefaultToast.createText(mobilbankApplication, R.string.transfer_success_label, Toast.LENGTH_LONG).show()
            }
        }

        resetDataSet()
        callback!!.onPaymentOrTransferFromOutboxSucceeded()
    }

    /**
     * Locks the form before sending. Success unlocks it before onPaymentDone runs, and done()
     * unlocks it again after any outcome.
     */
    protected open fun doTransfer(paymentTransfer: PaymentTransfer?) {
        mode = EditMode.ReadOnly

        val responseListener: AbstractResponseListener<StatusMessage?> =
            object : AbstractTransactionResponseListener(this@AbstractTransferFragment) {
                override fun success(result: StatusMessage?) {
                    mode = EditMode.New
                    onPaymentDone(result)
                }

                override fun apiException(restApiException: RestApiException) {
                    val ex = SharedPaymentApiExceptionWrapper(restApiException)
                    when (ex.apiExceptionType) {
                        // Errors are handled as in processOutboxRequest. The clearing question is
                        // answered through setClearingType, and a duplicate question passes false
                        // to show it came from a direct transfer, whose confirmation goes to
                        // duplicateConfirmedPay.
                        SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS, SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_INTRADAY, SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_STRAKS ->
                            callback!!.clearingQuestionCalled(ex.apiExceptionType)

                        SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType.TRANSFER_CONFIRMATION_NEEDED -> callback!!.transferConfirmationNeeded(
                                restApiException.getExceptionText(),
                            )

                        SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType.DUPLICATE_CONFIRMATION_NEEDED -> callback!!.duplicateConfirmationNeeded(
                                ex.sharedPaymentExceptionMessage,
                                false,
                            )

                        else -> super.apiException(restApiException)
                    }
                }

                override fun error(
                    networkError: NetworkError?,
                    result: StatusMessage?,
                ) {
                    super.error(networkError, result)
                    callback!!.onPaymentOrTransferFromOutboxSucceeded()
                }

                override fun done() {
                    super.done()
                    mode = EditMode.New
                }
            }

        TransferService.doTransfer(
            responseListener,
            paymentTransfer,
        )
    }

    override fun getInvoice(): Boolean {
        return false
    }

    /**
     * A field that has an error and is not focused takes the first tap only to show its message.
     * The next tap opens the editor at the field's Page, or at SENDER_ACCOUNT when the tag is not
     * a Page.
     */
    private inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val editText = v as EditText
            if (editText.error != null && activity!!.currentFocus !== editText) {
                showError(editText)
                return
            }

            callback!!.onEditTransfer(
                transfer,
                (if (v.getTag() is Page) v.getTag() else Page.SENDER_ACCOUNT) as Page?,
            )
        }
    }

    companion object {
        /**
         * The bundle keys are prefixed with the class name so they cannot clash with other entries
         * in the same Bundle.
         */
        private val DATA_TRANSFER = AbstractTransferFragment::class.java.getName() + ".TransferVO"
        private val DATA_OUTBOX_LIST_ITEM = AbstractTransferFragment::class.java.getName() + ".DATA_OUTBOX_LIST_ITEM"
        private val DATA_MODE = AbstractTransferFragment::class.java.getName() + ".Mode"

        /**
         * Matched in onActivityResult to accept the transfer wizard's result.
         */
        const val REQUEST_CODE_TRANSFER: Int = 113

        /** Maximum length of a Creditor Reference */
        const val MAX_LENGTH_CREDITOR_REFERENCE: Int = 35

        /** Minimum length of a Creditor reference */
        const val MIN_LENGTH_CREDITOR_REFERENCE: Int = 4

        /** Minimum length of an End To End reference */
        const val MIN_LENGTH_END_TO_END: Int = 0

        /** Maximum length of an End To End reference */
        const val MAX_LENGTH_END_TO_END: Int = 35

        /**
         * Pre-fills the debtor with the default payment account when one is set, and otherwise
         * uses an empty model. The account lookup is cast to AccountImpl, so a default id that
         * does not resolve makes the cast throw.
         */
        fun newArguments(): Bundle {
            val arguments = Bundle()

            val defaultAccountId = AccountService.getDefaultPaymentAccountId()
            if (defaultAccountId != null) {
                val transfer = TransferViewModel()

                val debitorResource = PaymentResourceAccount()
                debitorResource.id = defaultAccountId
                debitorResource.account = AccountService.getAccountById(defaultAccountId) as AccountImpl
                transfer.debtorResource = debitorResource
                arguments.putSerializable(DATA_TRANSFER, transfer)
            } else {
                arguments.putSerializable(DATA_TRANSFER, TransferViewModel())
            }

            arguments.putSerializable(DATA_MODE, EditMode.New)

            return arguments
        }

        /**
         * Requires a non-null account. The amount starts at zero in that account's currency, which
         * refreshView then uses for formatting.
         */
        fun newArguments(account: AccountImpl?): Bundle {
            val arguments = Bundle()
            val transfer = TransferViewModel()

            val debitorResource = PaymentResourceAccount()
            debitorResource.id = account!!.id
            debitorResource.account = account
            transfer.debtorResource = debitorResource
            transfer.amount = Amount(0, account.currency)
            arguments.putSerializable(DATA_TRANSFER, transfer)

            arguments.putSerializable(DATA_MODE, EditMode.New)

            return arguments
        }

        /**
         * Carries only the outbox item and ReadOnly mode, with no transfer. The form therefore
         * stays empty until the task provider loads the stored transfer.
         */
        fun newArguments(outboxListItem: OutboxListItem?): Bundle {
            val arguments = Bundle()
            arguments.putSerializable(DATA_OUTBOX_LIST_ITEM, outboxListItem)
            arguments.putSerializable(DATA_MODE, EditMode.ReadOnly)
            return arguments
        }
    }
}
