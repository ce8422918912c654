package dk.daldelia.android.wallet.model

/**
 * Contacts data model.
 */
data class CallHolder(
    val name: String,
    val number: String
)
