/*
 * Validates and submits a transfer from the transfer form, on top of the form logic in its base
 * class. While TransferService runs, the form is read-only; the listener returns it to New on
 * success and in done. A duplicate-confirmation API error goes to the callback instead of the
 * default error handling. hasErrors clears old errors, checks the sender account, amount, date,
 * receiver account and optional references in turn, and shows an error view only if a check
 * failed.
 */
package dk.daldelia.android.transfer

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import dk.daldelia.android.AbstractTransactionResponseListener
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.account.service.AccountService
import dk.daldelia.android.integration.BankDayService
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.integration.RestApiException
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.sharedpayment.EditMode
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper
import dk.daldelia.android.sharedpayment.TransferService
import dk.daldelia.android.sharedpayment.model.PaymentTransfer

class NOTransferFragment : AbstractTransferFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The receiver message is not shown for these transfers
        requireView().findViewById<View>(R.id.transfer_receiver_msg_layout).visibility = View.GONE
    }

    override fun doTransfer(transfer: PaymentTransfer?) {
        // Locks the fields so the transfer cannot change while the request is in flight.
        mode = EditMode.ReadOnly
        TransferService.doTransfer(object : AbstractTransactionResponseListener(this@NOTransferFragment) {
            override fun success(result: StatusMessage) {
                mode = EditMode.New
                onPaymentDone(result)
            }

            override fun error(networkError: NetworkError, result: StatusMessage) {
                super.error(networkError, result)
                // The callback's outbox-success hook is still called after the default
                // network-error handling.
                callback!!.onPaymentOrTransferFromOutboxSucceeded()
            }

            override fun apiException(restApiException: RestApiException) {
                val sharedPaymentWrapper = SharedPaymentApiExceptionWrapper(restApiException)
                if (sharedPaymentWrapper.apiExceptionType ===
                        SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType.DUPLICATE_CONFIRMATION_NEEDED) {
                    // Lets the host ask the user to confirm a possible duplicate, using the
                    // server's message; all other API errors get the default handling.
                    callback!!.duplicateConfirmationNeeded(sharedPaymentWrapper.sharedPaymentExceptionMessage, false)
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


    override fun hasErrors(): Boolean {
        removeAllErrors()

        // Each registerError call receives the view held so far and its result replaces it, so
        // registerError decides which field is finally shown.
        var viewWithError: EditText? = null
        if (mode === EditMode.New && TextUtils.isEmpty(transfer!!.debtorResource?.id)) {
            viewWithError = registerError(this.senderAccountView!!.id, viewWithError, R.string.transfer_debitAccountNotDefined_error)
        } else if (AccountService.getAccountById(transfer!!.debtorResource?.id) == null) {
            viewWithError = registerError(this.senderAccountView!!.id, viewWithError, R.string.transfer_debitAccountCantTransferFrom_error)
        }

        // A missing amount counts as zero, so both null and non-positive amounts fail.
        if (transfer!!.amount?.value ?: 0 <= 0) {
            viewWithError = registerError(this.amountView!!.id, viewWithError, R.string.transfer_amountTooSmall_error)
        }

        // The date is optional; only a date that is set must fall on a bank day.
        if (transfer!!.paymentDate != null) {
            val bankDaysHandler = BankDayService.getBankDaysHandler()
            if (!bankDaysHandler.isValid(transfer!!.paymentDate)) {
                viewWithError = registerError(dateView!!.id, viewWithError, R.string.transfer_nonBankDay_error)
            }
        }

        val formatter = bankConfiguration.accountIdFormatter

        if (mode === EditMode.New) {
            if (TextUtils.isEmpty(transfer!!.creditorResource?.id)) {
                viewWithError = registerError(this.receiverAccountNameView!!.id, viewWithError, R.string.transfer_creditAccountNotDefined_error)
            } else if (transfer!!.creditorResource?.id?.length ?: 0 < formatter.minimumAccountNoLength + formatter.regNoLength) {
                val view = if (transfer!!.creditorResource?.id?.length ?: 0 > formatter.regNoLength) this.receiverAccountNumberView else this.receiverRegNoView
                viewWithError = registerError(view!!.id, viewWithError, R.string.transfer_creditAccountNo_error)
            } else if (transfer!!.creditorResource?.id == transfer!!.debtorResource?.id) {
                viewWithError = registerError(this.receiverAccountNameView!!.id, viewWithError, R.string.transfer_sameAccount_error)
            }
        }

        // References are checked only when the feature is enabled, and only when filled in.
        if (creditorReferenceEnabled()) {
            val creditorReference = transfer!!.creditorResource?.creditorReference
            if (!TextUtils.isEmpty(creditorReference)) {
                // Both limits are inclusive: a reference of exactly the minimum or maximum length
                // passes.
                if (creditorReference!!.length < MIN_LENGTH_CREDITOR_REFERENCE || creditorReference.length > MAX_LENGTH_CREDITOR_REFERENCE) {
                    viewWithError = registerError(this.creditorReferenceView!!.id, viewWithError, R.string.transfer_creditorReference_error)
                }
            }

            val endToEndReference = transfer!!.creditorResource?.endToEndReference
            if (!TextUtils.isEmpty(endToEndReference) && endToEndReference != null && endToEndReference.length > MAX_LENGTH_END_TO_END) {
                viewWithError = registerError(this.end2EndView!!.id, viewWithError, R.string.transfer_endToEndReference_error)
            }
        }

        if (viewWithError != null) {
            showError(viewWithError)
        }
        // True means at least one check failed and an error is on screen.
        return viewWithError != null
    }

    companion object {

        fun newInstance(): NOTransferFragment {
            val fragment = NOTransferFragment()
            fragment.arguments = AbstractTransferFragment.newArguments()
            return fragment
        }

        fun newInstance(accountNo: AccountImpl): NOTransferFragment {
            val fragment = NOTransferFragment()
            val args = AbstractTransferFragment.newArguments(accountNo)
            fragment.arguments = args
            return fragment
        }

    }

}
