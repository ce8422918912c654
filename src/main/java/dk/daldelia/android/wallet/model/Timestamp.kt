/*
 * Pairs a nullable Date with a display text whose getter never returns null.
 */
package dk.daldelia.android.wallet.model

import dk.daldelia.android.model.RestApiModel

import java.util.Date

class Timestamp : RestApiModel {
    /**
     * Timestamp
     */
    var timestamp: Date? = null

    /**
     * Display value
     */
    private var rawDisplayValue: String? = null
    var displayValue: String?
        get() {
            // A null stored through the setter is kept as null internally, but it reads back as an
            // empty string.
            return this.rawDisplayValue ?: ""
        }
        set(displayValue) {
            this.rawDisplayValue = displayValue
        }
}
