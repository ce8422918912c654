/*
 * Creditor-side account resource that adds receipt, reference and template data to the parent's
 * ACCOUNT type.
 */
package dk.daldelia.android.account.model

import android.text.TextUtils
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class PaymentResourceCreditorAccount : PaymentResourceAccount() {
    /**
     * Filled from JSON through the setter, but the getter is ignored when writing.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var isReceipt: Boolean = false

    var creditorReference: String? = null
        set(creditorReference) {
            field = if (TextUtils.isEmpty(creditorReference)) null else creditorReference
        }

    var endToEndReference: String? = null
        set(endToEndReference) {
            field = if (TextUtils.isEmpty(endToEndReference)) null else endToEndReference
        }

    var creditorTemplate: CreditorEntityRequest? = null

    companion object {
        private const val serialVersionUID = 1L

        /**
         * Sets only the id. The type still becomes ACCOUNT through the inherited init block.
         */
        fun create(account: Account?): PaymentResourceCreditorAccount {
            val res = PaymentResourceCreditorAccount()
            res.id = account?.id
            return res
        }
    }
}
