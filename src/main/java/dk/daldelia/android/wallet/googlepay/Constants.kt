/*
 * Shared constants: request codes 30313 to 30316 tag the activity flows that
 * GooglePayWalletManager starts, GooglePayVendorMapper matches the string keys, and 0 marks
 * unknown values.
 */
package dk.daldelia.android.wallet.googlepay

object Constants {

    const val REQUEST_CODE_PUSH_TOKENIZE = 30313
    const val REQUEST_CODE_SELECT_TOKEN = 30314
    const val REQUEST_CODE_DELETE_TOKEN = 30315
    const val REQUEST_CREATE_WALLET = 30316
    const val VISA_CARD = "VISA_CARD"
    const val MASTER_CARD = "MASTER_CARD"
    const val GOOGLE_PAY_WALLET = "GOOGLEPAY"
    const val TOKEN_PROVIDER_VISA = "TOKEN_PROVIDER_VISA"
    const val TOKEN_PROVIDER_MASTERCARD = "TOKEN_PROVIDER_MASTERCARD"
    const val UNKNOWN_PROVIDER = 0
    const val UNKNOWN_CARD_NETWORK = 0
    const val UNKNOWN_SERVICE_PROVIDER = 0
    /**
     * getCardTokenStatus reports this as the token state when the status lookup fails.
     */
    const val CARD_TOKEN_STATUS_NOT_FOUND: Int = 99
    const val CARD_NETWORK_VISA = "CARD_NETWORK_VISA"
    const val CARD_NETWORK_MASTERCARD = "CARD_NETWORK_MASTERCARD"
    const val GOOGLE_PAY_VIRTUAL_CARD_NAME = "Google Pay"
}
