/*
 * Lists the receipt options for a payment and maps each option to the string resource id that
 * labels it.
 */
package dk.daldelia.android.account.model

import dk.daldelia.android.account.R

enum class Receipt {
    WITH_OBLAT,
    WITHOUT_OBLAT,
    NONE;

    val textId: Int
        get() = when (this) {
            WITH_OBLAT -> R.string.payment_receipt_withSticker_label
            WITHOUT_OBLAT -> R.string.payment_receipt_withoutSticker_label
            NONE -> R.string.payment_receipt_none_label
        }
}
