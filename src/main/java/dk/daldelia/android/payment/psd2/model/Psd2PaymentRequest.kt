/*
 * The request body that carries the payment id posted to the PSD2 payment endpoints.
 */
package dk.daldelia.android.payment.psd2.model

data class Psd2PaymentRequest(var paymentId: String?)
