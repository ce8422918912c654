/*
 * Handles the response to a transfer request from AbstractTransferFragmentNoWizard. On success it
 * resets the fragment to EditMode.New and passes the status message to onPaymentDone. Some API
 * exceptions become questions for the user through the fragment's callback, and everything else
 * goes to the base handling. done also sets the mode back to New.
 */
package dk.daldelia.android.transfer

import dk.daldelia.android.AbstractTransactionResponseListener
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.integration.RestApiException
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.sharedpayment.EditMode
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType

class DoTransferListener(private val wizard: AbstractTransferFragmentNoWizard) :
    AbstractTransactionResponseListener(wizard) {
    public override fun success(result: StatusMessage?) {
        wizard.mode = EditMode.New
        wizard.onPaymentDone(result)
    }

    /**
     * The wrapper classifies the exception; confirmation and clearing cases go to the callback
     * instead of the base error handling. Each branch throws if the fragment's callback is null.
     */
    public override fun apiException(restApiException: RestApiException) {
        val sharedPaymentApiExceptionWrapper =
            SharedPaymentApiExceptionWrapper(restApiException)
        when (sharedPaymentApiExceptionWrapper.getApiExceptionType()) {
            SharedPaymentExceptionType.TRANSFER_CONFIRMATION_NEEDED -> {
                val callBack = wizard.callback!!
                callBack.transferConfirmationNeeded(restApiException.getExceptionText())
            }

            SharedPaymentExceptionType.DUPLICATE_CONFIRMATION_NEEDED -> {
                val callBack = wizard.callback!!
                // false here distinguishes this direct transfer path;
                // ProcessOutboxResponseListener passes true.
                callBack.duplicateConfirmationNeeded(
                    sharedPaymentApiExceptionWrapper.getSharedPaymentExceptionMessage(),
                    false
                )
            }

            SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_INTRADAY, SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_STRAKS, SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS -> {
                val callBack = wizard.callback!!
                callBack.clearingQuestionCalled(sharedPaymentApiExceptionWrapper.getApiExceptionType())
            }

            else -> super.apiException(restApiException)
        }
    }

    /**
     * After the base error handling, the callback is still sent
     * onPaymentOrTransferFromOutboxSucceeded.
     */
    public override fun error(networkError: NetworkError?, result: StatusMessage?) {
        super.error(networkError, result)

        val callBack = wizard.callback!!
        callBack.onPaymentOrTransferFromOutboxSucceeded()
    }

    public override fun done() {
        super.done()
        wizard.mode = EditMode.New
    }
}
