package dk.daldelia.android.wallet.addtowallet

import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.model.WalletEnrollable
import java.io.Serializable

/**
 * A Simple item containing a walletEnrollable and a card for which to add the enrollable
 */
data class AddToWalletItem (
    var walletEnrollable: WalletEnrollable,
    var card: Card // Card for which to add the enrollable wallet
) : Serializable
