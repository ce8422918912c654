package dk.daldelia.android.payment.psd2.model

/**
 * Value object representing cancellation of athentication request.
 */
data class Psd2CancelAuthenticationRequest (val ssn: String?)
