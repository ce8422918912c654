package dk.daldelia.android.messageservice.model

import dk.daldelia.android.model.RestApiModel

/**
 * A kind of subscription the user may create, and whether the bank charges a fee for it.
 */
class Action(var eventType: MessageServiceEventType? = null, var isChargesApply: Boolean = false) : RestApiModel {
    /**
     * Every parameter has a default, so Kotlin also generates a no-argument constructor.
     */
    companion object {
        private const val serialVersionUID = 1L
    }
}
