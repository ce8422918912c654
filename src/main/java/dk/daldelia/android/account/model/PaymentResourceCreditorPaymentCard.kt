/*
 * Payment-card creditor resource holding name, type, address, debtor identifier, template and
 * receipt choice.
 */
package dk.daldelia.android.account.model

import android.text.TextUtils
import com.fasterxml.jackson.annotation.JsonIgnore
import dk.daldelia.android.model.Address

class PaymentResourceCreditorPaymentCard : PaymentResource() {

    /**
     * The getter is annotated to be ignored, so Jackson leaves address out when writing.
     */
    @get:JsonIgnore
    var address: Address? = null

    var creditorName: String? = null

    var creditorType: CreditorType? = null

    var debtorIdentifier: String? = null
        get() = if (TextUtils.isEmpty(field)) null else field

    var creditorTemplate: CreditorEntityRequest? = null

    /**
     * Reads as Receipt.NONE while unset, so callers never get null here.
     */
    var receiptChoice: Receipt? = null
        get() = field ?: Receipt.NONE

    companion object { private const val serialVersionUID = 1L }
}
