/*
 * Generic payment request. The type parameter fixes which resource subclass sits on the creditor
 * side, while the debtor is typed as an account resource.
 */
package dk.daldelia.android.account.model

import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.RestApiModel
import org.joda.time.LocalDate

open class Payment<T : PaymentResource> : RestApiModel {

    open var amount: Amount? = null
    open var creditorResource: T? = null
    open var debtorResource: PaymentResourceAccount? = null
    var paymentDate: LocalDate? = null
    /**
     * Defaults to false until a caller sets it.
     */
    var duplicateConfirmed: Boolean = false

    companion object {
        private const val serialVersionUID = 1L
    }
}
