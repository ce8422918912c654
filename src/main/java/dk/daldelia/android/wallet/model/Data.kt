package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

/**
 * Model representing data field in response from the card block API.
 *
 * @property status     data status:
 *                      SUCCESS - if card blocked successfully,
 *                      FAIL - if card blocked with error.
 * @property id         id of the blocking process.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Data(
    var status: DataStatusType? = null,
        var id: String? = null
) : RestApiModel
