/*
 * A wallet widget whose title is always the debit card title string.
 */
package dk.daldelia.android.wallet

class WalletLbaWidget(id: String, expanded: Boolean, arguments: Map<String, Any>) : WalletWidget(id, expanded, arguments) {
    override fun getTitle(): CharSequence {
        return resources.getString(getTitleResourceId())
    }

    private fun getTitleResourceId(): Int {
        return R.string.wallet_debitcard_title
    }
}
