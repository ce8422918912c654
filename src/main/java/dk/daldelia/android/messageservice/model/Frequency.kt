/*
 * Pairs an optional frequency type with an optional day-of-month string.
 */
package dk.daldelia.android.messageservice.model

import dk.daldelia.android.model.RestApiModel

class Frequency @JvmOverloads constructor(
    var id: FrequencyType? = null, var dayOfMonth: String? = null
) : RestApiModel
