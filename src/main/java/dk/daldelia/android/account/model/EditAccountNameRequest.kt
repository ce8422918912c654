/*
 * Request model holding a name and an entity key map, both null until set.
 */
package dk.daldelia.android.account.model

import dk.daldelia.android.model.RestApiModel

class EditAccountNameRequest : RestApiModel {

    var name: String? = null
    var entityKey: Map<String, Any>? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
