/*
 * Lists the transfer form's pages, each paired with the string resource used as its title.
 */
package dk.daldelia.android.transfer

import androidx.annotation.StringRes

enum class Page(@get:StringRes val titleId: Int) {
    SENDER_ACCOUNT(R.string.transfer_debitAccount_title),
    AMOUNT(R.string.transfer_amount_label),
    TRANSFER_DATE(R.string.transfer_date_label),
    SENDER_MESSAGE(R.string.transfer_senderMessage_placeholder),
    RECEIVER_ACCOUNT(R.string.transfer_receiver_title),
    RECEIVER_MESSAGE(R.string.transfer_receiverMessage_placeholder),
    CREDITOR_REFERENCE(R.string.transfer_creditorReference_title),
    END_TO_END(R.string.transfer_endToEndReference_title),
    CURRENCY(R.string.transfer_currency_label),
    CLEARING(R.string.transfer_dayclearing_title)
}
