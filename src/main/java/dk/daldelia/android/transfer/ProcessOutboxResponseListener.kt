/*
 * Handles the response after an outbox request is processed. On success, and also on a
 * CREDITOR_SAVE_FAILED API exception, it reports to the callback with the outbox update label.
 * Confirmation and clearing exceptions become questions through the callback, and other exceptions
 * go to the base handling. A network error re-enables the form and calls onFailed. Every callback
 * use throws if the fragment's callback is null.
 */
package dk.daldelia.android.transfer

import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.integration.RestApiException
import dk.daldelia.android.sharedpayment.EditMode
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType

/** Listener that runs after an outbox request has been processed.  */
class ProcessOutboxResponseListener(private val wizard: AbstractTransferFragmentNoWizard) :
    AbstractResponseListener<Void?>(wizard) {
    public override fun success(result: Void?) {
        wizard.mode = EditMode.New
        val callback = wizard.callback!!
        callback.onPaymentOrTransferToOutboxSucceeded(R.string.transfer_toOutboxUpdate_label)
    }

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
                // true marks this as the outbox path; DoTransferListener passes false for the same
                // case.
                callBack.duplicateConfirmationNeeded(
                    sharedPaymentApiExceptionWrapper.getSharedPaymentExceptionMessage(),
                    true
                )
            }

            SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_INTRADAY, SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_STRAKS, SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS -> {
                val callBack = wizard.callback!!
                callBack.clearingQuestionCalled(sharedPaymentApiExceptionWrapper.getApiExceptionType())
            }

            // This exception type is answered with the same callback call and label as success;
            // the mode is reset only in done.
            SharedPaymentExceptionType.CREDITOR_SAVE_FAILED -> {
                val callback = wizard.callback!!
                callback.onPaymentOrTransferToOutboxSucceeded(R.string.transfer_toOutboxUpdate_label)
            }

            else -> super.apiException(restApiException)
        }
    }

    public override fun error(networkError: NetworkError, result: Void?) {
        super.error(networkError, result)
        // The form is enabled again before onFailed, so the user can edit the entry after the
        // failure.
        wizard.enableForm(wizard.getView(), true)
        val callback = wizard.callback!!
        callback.onFailed()
    }

    /**
     * Unlike the other listeners here, done neither calls super.done() nor hides the progress
     * indicator; it only resets the mode and stops the fragment.
     */
    public override fun done() {
        wizard.mode = EditMode.New
        wizard.stopped()
    }
}
