/*
 * A colour string and a percentage for a barometer display.
 */
package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonIgnore

import dk.daldelia.android.model.RestApiModel

class Barometer : RestApiModel {
    var color: String? = null
    var percentage = 0

    /**
     * Jackson neither reads nor writes this flag, so it stays client-side state that starts false.
     */
    @JsonIgnore
    var isHasAnimated = false

    companion object {
        private const val serialVersionUID = 1L
    }
}
