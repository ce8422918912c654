/*
 * Groups subscriptions into convertable and notification lists, plus an optional fee account and
 * actions. The lists start empty and are typed non-null.
 */
package dk.daldelia.android.messageservice.model

import dk.daldelia.android.account.model.AccountBase
import dk.daldelia.android.model.RestApiModel

class MessageServiceSubscriptionList : RestApiModel {
    var convertable: ArrayList<MessageServiceSubscription> = ArrayList()
    var notifications: ArrayList<MessageServiceSubscription> = ArrayList()
    var feeAccount: AccountBase? = null
    var actions = ArrayList<Action>()

    companion object {
        private const val serialVersionUID = 1L
    }
}
