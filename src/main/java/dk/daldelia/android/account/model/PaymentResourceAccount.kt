/*
 * Account payment resource whose type is set to ACCOUNT when an instance is constructed. Its
 * account object can be read from JSON but is not written out.
 */
package dk.daldelia.android.account.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

open class PaymentResourceAccount : PaymentResource() {

    /**
     * The getter is ignored while the setter is a JSON property, so Jackson fills account on input
     * and omits it on output.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var account: AccountImpl? = null

    init {
        paymentResourceType = PaymentResourceType.ACCOUNT
    }

    companion object {
        private const val serialVersionUID = 1L

        @JvmStatic fun create(id: String?): PaymentResourceAccount {
            val res = PaymentResourceAccount()
            res.id = id
            res.paymentResourceType = PaymentResourceType.ACCOUNT
            return res
        }

        /**
         * Keeps only the account's id. A null account gives a null id.
         */
        @JvmStatic fun create(account: Account?): PaymentResourceAccount {
            return create(account?.id)
        }
    }
}
