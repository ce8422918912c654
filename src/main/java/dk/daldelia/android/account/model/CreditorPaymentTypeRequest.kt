/*
 * Request model carrying one optional payment kind, null until a caller sets it.
 */
package dk.daldelia.android.account.model

import dk.daldelia.android.model.RestApiModel

class CreditorPaymentTypeRequest : RestApiModel {
    var creditorPaymentEnums: CreditorPaymentType? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
