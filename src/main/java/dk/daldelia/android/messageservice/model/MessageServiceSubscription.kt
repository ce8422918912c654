/*
 * Describes one subscription: the event it watches, on which account, how often, through which
 * contact, with an amount and created and edited dates. Every field is nullable and starts null.
 */
package dk.daldelia.android.messageservice.model

import dk.daldelia.android.account.model.AccountBase
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.model.RestApiModel

import org.joda.time.LocalDate

class MessageServiceSubscription : RestApiModel {
    var entityKey: EntityKey? = null
    var frequency: Frequency? = null
    var eventType: MessageServiceEventType? = null
    var contact: Contact? = null
    var amount: Amount? = null
    var created: LocalDate? = null
    var edited: LocalDate? = null
    var account: AccountBase? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
