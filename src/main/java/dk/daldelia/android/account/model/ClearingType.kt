/*
 * Declares five clearing type constants, with Undefined listed first.
 */
package dk.daldelia.android.account.model

enum class ClearingType {
    Undefined,
    Standard,
    Intra,
    Asap,
    Straks
}
