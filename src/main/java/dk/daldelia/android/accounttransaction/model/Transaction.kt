package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import dk.daldelia.android.account.model.ClearingType

/**
 * Unknown JSON fields are ignored for implementations read through this type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
interface Transaction : AccountTransaction {

    /**
     * Narrowed to non-null, unlike reservations, which return null.
     */
    override fun getDayClearing(): ClearingType

    fun isReconciled(): Boolean

    /**
     * @return the EntityKey associated with this transaction or null if it is not available
     */
    override fun getEntityKey(): Map<String, Any>?
}
