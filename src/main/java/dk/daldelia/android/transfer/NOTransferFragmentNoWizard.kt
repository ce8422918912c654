/*
 * Validates and submits a Norwegian-style transfer on one screen, hiding the receiver message and
 * creditor sections that the shared base fragment lays out. doTransfer locks the form by switching
 * mode to ReadOnly, then hands the transfer to TransferService with a listener that restores
 * EditMode.New when the request succeeds or finishes. A duplicate-confirmation API error is passed
 * to the callback instead of the default error handling. hasErrors reads the shared
 * transferViewModel and the mode field, registers one error per failed rule, and shows the last
 * view returned by registerError.
 */
package dk.daldelia.android.transfer

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import dk.daldelia.android.AbstractTransactionResponseListener
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.account.model.Payment
import dk.daldelia.android.account.service.AccountService
import dk.daldelia.android.integration.BankDayService
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.integration.RestApiException
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.sharedpayment.EditMode
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper
import dk.daldelia.android.sharedpayment.TransferService
import dk.daldelia.android.sharedpayment.model.PaymentTransfer

class NOTransferFragmentNoWizard : AbstractTransferFragmentNoWizard() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<View>(R.id.transfer_receiver_msg_layout).visibility = View.GONE
        requireView().findViewById<View>(R.id.payment_creditor_layout).visibility = View.GONE
    }

    /**
     * Mode stays ReadOnly while the request runs; success() and done() both set it back to New.
     */
    override fun doTransfer(transfer: PaymentTransfer?) {
        mode = EditMode.ReadOnly

        TransferService.doTransfer(object : AbstractTransactionResponseListener(this@NOTransferFragmentNoWizard) {
            override fun success(result: StatusMessage?) {
                mode = EditMode.New
                onPaymentDone(result)
            }

            override fun error(networkError: NetworkError?, result: StatusMessage?) {
                super.error(networkError, result)

                callback?.onPaymentOrTransferFromOutboxSucceeded()
            }

            // Only DUPLICATE_CONFIRMATION_NEEDED is intercepted: the callback gets the server
            // message with false, and every other API error goes to the base listener.
            override fun apiException(restApiException: RestApiException) {
                val exceptionWrapper = SharedPaymentApiExceptionWrapper(restApiException)

                if (exceptionWrapper.apiExceptionType == SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType.DUPLICATE_CONFIRMATION_NEEDED) {
                    val message = exceptionWrapper.sharedPaymentExceptionMessage

                    callback?.duplicateConfirmationNeeded(message, false)
                } else {
                    super.apiException(restApiException)
                }
            }

            override fun done() {
                super.done()
                mode = EditMode.New
            }
        }, transfer)
    }

    /**
     * Each registerError call gets the view registered so far and its result replaces it, so view
     * ends up non-null as soon as any rule fails, and that is what the return value reports.
     */
    override fun hasErrors(): Boolean {
        var view: EditText? = null
        removeAllErrors()

        if (senderAccountView != null) {
            var debtorAccountNo: String? = null
            if (transferViewModel?.debtorResource?.id != null) {
                debtorAccountNo = transferViewModel?.debtorResource?.id
            }

            // If we are paying from somewhere directly, but haven't filled in where we want to pay from.
            if (mode == EditMode.New && TextUtils.isEmpty(debtorAccountNo)) {
                // In New mode a missing debtor id is an error of its own, so the account lookup
                // below runs only when an id is present or the form is not New.
                view = registerError(senderAccountView!!.id, null, R.string.transfer_debitAccountNotDefined_error)
            } else {
                if (AccountService.getAccountById(debtorAccountNo) == null) {
                    view = registerError(senderAccountView!!.id, null, R.string.transfer_debitAccountCantTransferFrom_error)
                }
            }
        }

        // Amount to transfer
        var amountTransfer = -1L
        if (transferViewModel != null && transferViewModel?.amount != null) {
            amountTransfer = transferViewModel?.amount?.value!!
        }
        if (amountTransfer <= 0 && amountView != null) {
            view = registerError(amountView!!.id, view, R.string.transfer_amountTooSmall_error)
        }

        // Payment date
        if (transferViewModel?.paymentDate != null) {
            val handler = BankDayService.getBankDaysHandler()
            if (!handler.isValid(transferViewModel?.paymentDate) && dateView != null) {
                view = registerError(dateView!!.id, view, R.string.transfer_nonBankDay_error)
            }
        }

        val accountNumberFormatter = bankConfiguration.accountIdFormatter
        // Takes a local copy of the mode property so the when below branches on a single value.
        // Only New runs creditor checks.
        val mode = mode
        when (mode) {
            EditMode.New -> {
                val creditorAccountNo = transferViewModel?.creditorResource?.id
                if (TextUtils.isEmpty(creditorAccountNo) && receiverAccountNameView != null) {
                    view = registerError(receiverAccountNameView!!.id, view, R.string.transfer_creditAccountNotDefined_error)
                } else if (creditorAccountNo?.length ?: 0 < (accountNumberFormatter.minimumAccountNoLength + accountNumberFormatter.regNoLength)) {
                    var field: EditText?
                    if ((creditorAccountNo?.length ?: 0) > accountNumberFormatter.regNoLength) {field = receiverAccountNumberView} else {field = receiverRegNoView}
                    val key = field?.id
                    if (key != null)
                    view = registerError(key, view, R.string.transfer_creditAccountNo_error)
                } else {
                    // Only an id of full length reaches the same-account check, which rejects a
                    // creditor id equal to the debtor id.
                    val debtorAccountNo = transferViewModel?.debtorResource?.id
                        if (creditorAccountNo == debtorAccountNo && receiverAccountNameView != null) {
                            view = registerError(receiverAccountNameView!!.id, view, R.string.transfer_sameAccount_error)
                        }
                    }
            }
            else -> {
            }
        }

        if (creditorReferenceEnabled()) {
            val creditorReference = transferViewModel?.creditorResource?.creditorReference
            val endToEndRef = transferViewModel?.creditorResource?.endToEndReference

            // Null or empty references are accepted. A non-empty creditor reference must lie
            // between MIN_LENGTH_CREDITOR_REFERENCE and MAX_LENGTH_CREDITOR_REFERENCE inclusive,
            // and an end-to-end reference may not exceed MAX_LENGTH_END_TO_END.
            if (!creditorReference.isNullOrEmpty()) {
                if ((creditorReference.length < MIN_LENGTH_CREDITOR_REFERENCE || creditorReference.length > MAX_LENGTH_CREDITOR_REFERENCE) && creditorReferenceView!= null) {
                    view = registerError(creditorReferenceView!!.id, view, R.string.transfer_creditorReference_error)
                }
            }

            if(!endToEndRef.isNullOrEmpty()) {
                if (endToEndRef.length > MAX_LENGTH_END_TO_END && end2EndView!= null) {
                    view = registerError(end2EndView!!.id, view, R.string.transfer_endToEndReference_error)
                }
            }
        }

        if (view != null) {
            showError(view)
        }
        return view != null
    }

    companion object {
        fun newInstance(): NOTransferFragmentNoWizard {
            val fragment = NOTransferFragmentNoWizard()
            fragment.setArguments(AbstractTransferFragmentNoWizard.newArguments())
            return fragment
        }

        /**
         * Same as the no-argument factory, but the account is passed to newArguments for the base
         * fragment to use.
         */
        fun newInstance(accountNo: AccountImpl?): NOTransferFragmentNoWizard {
            val fragment = NOTransferFragmentNoWizard()
            fragment.setArguments(AbstractTransferFragmentNoWizard.newArguments(accountNo))
            return fragment
        }
    }
}
