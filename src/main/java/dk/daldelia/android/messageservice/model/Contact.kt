package dk.daldelia.android.messageservice.model

import dk.daldelia.android.model.RestApiModel

/**
 * Where a notification is sent: an e-mail address, a phone number or this app's push token.
 */
class Contact(var type: ContactType? = null, var value: String? = null, var name: String? = null) : RestApiModel {
    /**
     * All parameters default to null, so a no-argument constructor exists too.
     */
    companion object {
        private const val serialVersionUID = 1L
    }
}
