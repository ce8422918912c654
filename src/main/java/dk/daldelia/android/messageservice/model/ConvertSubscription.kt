/*
 * Pairs an optional contact with an optional list of convertibles; both start as null.
 */
package dk.daldelia.android.messageservice.model

import dk.daldelia.android.model.RestApiModel

class ConvertSubscription(var contact: Contact? = null, var convertibles: List<Convertible>? = null) : RestApiModel {
    companion object {
        private const val serialVersionUID = 1L
    }
}
