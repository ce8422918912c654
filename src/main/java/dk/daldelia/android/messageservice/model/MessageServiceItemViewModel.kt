/*
 * Wraps one subscription for a list row and tracks whether the row is selected. Rows start
 * selected.
 */
package dk.daldelia.android.messageservice.model

import java.io.Serializable

class MessageServiceItemViewModel(var messageServiceSubscription: MessageServiceSubscription) : Serializable {
    var isSelected = true

    /**
     * Replaces the wrapped subscription itself, same as assigning the property.
     */
    fun setAccount(messageServiceSubscription: MessageServiceSubscription) {
        this.messageServiceSubscription = messageServiceSubscription
    }

    fun toggle() {
        isSelected = !isSelected
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
