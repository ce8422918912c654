/*
 * Request model identifying a creditor. Numeric ids default to 0 and the description defaults to
 * an empty string.
 */
package dk.daldelia.android.account.model

import dk.daldelia.android.model.RestApiModel

class CreditorEntityRequest : RestApiModel {

    var creditorId: Long = 0
    var creditorName: String? = null
    var creditorPaymentId: Long = 0
    var creditorDescription: String = ""

    companion object {
        private const val serialVersionUID = 1L
    }
}
