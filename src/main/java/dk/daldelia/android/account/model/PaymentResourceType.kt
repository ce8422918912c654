/*
 * The three endpoint kinds that tag a PaymentResource. Account resources get ACCOUNT when they are
 * constructed.
 */
package dk.daldelia.android.account.model

enum class PaymentResourceType {
    ACCOUNT,
    PAYMENT_CARD,
    MOBILE_PHONE
}
