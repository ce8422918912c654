/*
 * Posts PSD2 login and payment actions to REST endpoints off the calling thread. Each public
 * method builds an anonymous AbstractAsync whose background step calls a private overload of the
 * same name. It starts that task at once with execute and returns the wrapper, and the given
 * listener receives the result. The private overloads call AbstractService.restApiPostJson with a
 * path, an API version, an optional JSON body and the response class to parse into.
 */
package dk.daldelia.android.payment.psd2.service

import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.payment.psd2.model.Psd2CancelAuthenticationRequest
import dk.daldelia.android.payment.psd2.model.Psd2PaymentRequest
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.IResponseListener

object PSD2Service {

    private const val PSD2_LOGIN_SUCCESS = "logon/psd2/success"
    private const val PSD2_LOGIN_CANCEL = "logon/psd2/cancel"
    private const val PSD2_PAYMENT_CANCEL = "payment/psd2/cancel"
    private const val PSD2_PAYMENT_APPROVE = "payment/psd2/approve"

    /**
     * These are the API version numbers sent along with each path.
     */
    private const val VERSION_1 = 1
    private const val VERSION_2 = 2

    /**
     * Approval is the only call here that uses version 2 and the only one that parses a
     * StatusMessage reply; every other call expects Void.
     */
    @JvmStatic
    fun approvePSD2(paymentId: String?, listener: IResponseListener<StatusMessage>?): AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> =
            object : AbstractAsync<Void, StatusMessage>(listener) {
                override fun doInBackgroundImp(vararg params: Void?): StatusMessage? {
                    return approvePSD2(paymentId)
                }
            }.execute()

    private fun approvePSD2(paymentId: String?): StatusMessage? =
            AbstractService.restApiPostJson(PSD2_PAYMENT_APPROVE, VERSION_2,
                Psd2PaymentRequest(paymentId), StatusMessage::class.java, false)




    @JvmStatic
    fun cancelSigning(paymentId: String?, listener: IResponseListener<Void>?): AbstractAsync.AsyncTaskWrapper<Void, Void> =
            object : AbstractAsync<Void, Void>(listener) {
                override fun doInBackgroundImp(vararg params: Void?): Void? {
                    return cancelSigning(paymentId)
                }
            }.execute()

    /**
     * Cancelling a payment sends the same Psd2PaymentRequest body as approval, but on version 1.
     */
    private fun cancelSigning(paymentId: String?): Void? =
            AbstractService.restApiPostJson(PSD2_PAYMENT_CANCEL, VERSION_1,
                Psd2PaymentRequest(paymentId), Void::class.java, false)

    @JvmStatic
    fun callAuthenticated(listener: IResponseListener<Void>): AbstractAsync.AsyncTaskWrapper<Void, Void> =
            object : AbstractAsync<Void, Void>(listener) {
                override fun doInBackgroundImp(vararg params: Void?): Void? {
                    return callAuthenticated()
                }
            }.execute()

    /**
     * Login success sends no request body and passes null in place of a request object.
     */
    private fun callAuthenticated(): Void? =
            AbstractService.restApiPostJson(PSD2_LOGIN_SUCCESS, VERSION_1,
                null, Void::class.java, false)

    @JvmStatic
    fun cancelAuthentication(listener: IResponseListener<Void>, ssn: String?): AbstractAsync.AsyncTaskWrapper<Void, Void> =
            object : AbstractAsync<Void, Void>(listener) {
                override fun doInBackgroundImp(vararg params: Void?): Void? {
                    return cancelAuthentication(ssn)
                }
            }.execute()

    /**
     * The ssn, which may be null, is wrapped in a Psd2CancelAuthenticationRequest and sent as the
     * body.
     */
    private fun cancelAuthentication(ssn: String?): Void? =
            AbstractService.restApiPostJson(PSD2_LOGIN_CANCEL, VERSION_1,
                Psd2CancelAuthenticationRequest(ssn), Void::class.java, false)

}
