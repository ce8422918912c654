/*
 * Translates the app's provider and network string keys from Constants into TapAndPay integer
 * codes, for use as the int arguments of GooglePayWalletManager's push-provisioning and token
 * calls.
 */
package dk.daldelia.android.wallet.googlepay

import com.google.android.gms.tapandpay.TapAndPay
import dk.daldelia.android.wallet.googlepay.Constants.CARD_NETWORK_MASTERCARD
import dk.daldelia.android.wallet.googlepay.Constants.CARD_NETWORK_VISA
import dk.daldelia.android.wallet.googlepay.Constants.TOKEN_PROVIDER_MASTERCARD
import dk.daldelia.android.wallet.googlepay.Constants.TOKEN_PROVIDER_VISA
import dk.daldelia.android.wallet.googlepay.Constants.UNKNOWN_PROVIDER

class GooglePayVendorMapper {

    /**
     * Matching is exact and case-sensitive, so null, a lowercase key or any other string falls
     * through to 0; for example, "token_provider_visa" maps to 0.
     */
    fun mapToTokenServiceProvider(tokenProvider: String?): Int {
        return when (tokenProvider) {
            TOKEN_PROVIDER_VISA -> TapAndPay.TOKEN_PROVIDER_VISA
            TOKEN_PROVIDER_MASTERCARD -> TapAndPay.TOKEN_PROVIDER_MASTERCARD
            else -> UNKNOWN_PROVIDER
        }
    }

    /**
     * Only the two CARD_NETWORK_ keys map to TapAndPay codes, and anything else, including null,
     * yields 0.
     */
    fun mapToCardNetwork(cardNetwork: String?): Int {
        return when (cardNetwork) {
            CARD_NETWORK_VISA -> TapAndPay.CARD_NETWORK_VISA
            CARD_NETWORK_MASTERCARD -> TapAndPay.CARD_NETWORK_MASTERCARD
            else -> UNKNOWN_PROVIDER
        }
    }
}
