/*
 * Keys for intent extras and fragment arguments, and the fragment tags, shared by the PSD2
 * activities and fragment.
 */
package dk.daldelia.android.payment.psd2

internal object Constants {

    const val SSN = "ssn"
    const val REDIRECT_URL = "redirectUrl"
    const val DATA_PAYMENT = "dataPayment"
    const val TAG_PAYMENT_FRAGMENT = "TAG_PAYMENT_FRAGMENT"
    const val TAG_AUTHENTICATION_FRAGMENT = "TAG_AUTHENTICATION_FRAGMENT"
}
