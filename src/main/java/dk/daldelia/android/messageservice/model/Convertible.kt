/*
 * Wraps a single agreement number as a RestApiModel payload object.
 */
package dk.daldelia.android.messageservice.model

import dk.daldelia.android.model.RestApiModel

class Convertible(var agreementNumber: String) : RestApiModel {
    companion object {
        private const val serialVersionUID = 1L
    }
}
