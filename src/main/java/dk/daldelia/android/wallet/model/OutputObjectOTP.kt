/*
 * Maps the JSON key data to a list, and ignores keys it does not declare.
 */
package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import dk.daldelia.android.model.RestApiModel

@JsonIgnoreProperties(ignoreUnknown = true)
class OutputObjectOTP : RestApiModel {

    @JsonProperty("data")
    var dataList: List<Data>? = null
        get() {
            // A null value reads as a new empty ArrayList on every get, so callers need no null
            // check, but changes to that list are not kept.
            return field ?: ArrayList()
        }
}
