/*
 * Each function wraps one REST call in an AbstractAsync task that is executed at once, and returns
 * the task wrapper. getSubscriptions serves the cached list or fetches it and stores the result.
 * save, delete, fee account and convert all go through post, which clears the cache after the
 * request and notifies UserNotificationListener when a result came back. The cache is also cleared
 * by the listeners registered when the object is first used.
 */
package dk.daldelia.android.messageservice.service

import dk.daldelia.android.UserNotificationListener
import dk.daldelia.android.account.model.AccountBase
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.integration.OnAgreementChangedListener
import dk.daldelia.android.integration.OnLogoutListener
import dk.daldelia.android.messageservice.model.ConvertSubscription
import dk.daldelia.android.messageservice.model.MessageServiceSubscription
import dk.daldelia.android.messageservice.model.MessageServiceSubscriptionList
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.IResponseListener
import org.springframework.http.MediaType

/**
 * REST client of the message service (notification subscriptions). The subscription list is
 * cached until resetCache, any change made through this client, another agreement or a log-out.
 */
object MessageService {
    private const val RESOURCE_SUBSCRIPTIONS = "notifications/subscriptions"
    private const val RESOURCE_FEE_ACCOUNT = "notifications/feeaccount"

    /**
     * Written on the worker threads of the tasks and cleared from listener callbacks, so it is
     * volatile to make every thread see the latest value.
     */
    @Volatile
    private var cachedSubscriptions: MessageServiceSubscriptionList? = null

    /**
     * An object's init runs on first access, so the listeners are not registered until this
     * service is first used.
     */
    init {
        // As in the app's other cached services, another agreement or a log-out drops the list.
        GenericListener.registerListener(OnAgreementChangedListener { resetCache() }, OnAgreementChangedListener::class.java)
        GenericListener.registerListener(OnLogoutListener { resetCache() }, OnLogoutListener::class.java)
    }

    @JvmStatic
    fun resetCache() {
        cachedSubscriptions = null
    }

    @JvmStatic
    fun getSubscriptions(listener: IResponseListener<MessageServiceSubscriptionList?>): AbstractAsync.AsyncTaskWrapper<Void, MessageServiceSubscriptionList?> {
        return object : AbstractAsync<Void, MessageServiceSubscriptionList?>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): MessageServiceSubscriptionList? {
                // With the cache empty, the GET result is stored through also; a null result
                // leaves the cache empty, so the next call fetches again.
                return cachedSubscriptions ?: AbstractService.restApiGet(RESOURCE_SUBSCRIPTIONS, 1, null,
                        MessageServiceSubscriptionList::class.java, MediaType.APPLICATION_FORM_URLENCODED).also { cachedSubscriptions = it }
            }
        }.execute()
    }

    /**
     * Creates the subscription when it has no entity key yet, else updates it.
     */
    @JvmStatic
    fun saveSubscription(listener: IResponseListener<StatusMessage>, subscription: MessageServiceSubscription): AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> {
        // For example, a subscription with a null entity key is posted to
        // notifications/subscriptions/create, and one with a key to
        // notifications/subscriptions/update.
        return post(listener, RESOURCE_SUBSCRIPTIONS + if (subscription.entityKey == null) "/create" else "/update", subscription)
    }

    @JvmStatic
    fun deleteSubscription(listener: IResponseListener<StatusMessage>, subscription: MessageServiceSubscription?): AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> {
        // Only the entity key is sent; a null subscription posts a null body.
        return post(listener, "$RESOURCE_SUBSCRIPTIONS/delete", subscription?.entityKey)
    }

    @JvmStatic
    fun setFeeAccount(listener: IResponseListener<StatusMessage>, account: AccountBase): AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> {
        // The account is sent by its entity key only.
        return post(listener, RESOURCE_FEE_ACCOUNT, account.entityKey)
    }

    @JvmStatic
    fun convertSubscriptions(listener: IResponseListener<StatusMessage>, convertSubscription: ConvertSubscription): AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> {
        return post(listener, "$RESOURCE_SUBSCRIPTIONS/convert", convertSubscription)
    }

    /**
     * Changes may need signing (OTP), so they are posted as transactions; the cache is dropped and the
     * UserNotificationListeners are told on the main thread.
     */
    private fun post(listener: IResponseListener<StatusMessage>, url: String, body: Any?): AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> {
        return object : AbstractAsync<Void, StatusMessage>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): StatusMessage {
                // resetCache runs only when the post returns without throwing, so a failed request
                // leaves the cached list in place.
                val result = AbstractService.restApiPostJson(url, 1, body, StatusMessage::class.java, true)
                resetCache()
                return result
            }

            override fun onPostExecuteImp(result: StatusMessage?) {
                // Listeners are told only when the server returned a status message; a null result
                // notifies nobody.
                if (result != null) {
                    GenericListener.notify({ it.onUserNotificationsChanged() }, UserNotificationListener::class.java)
                }
            }
        }.execute()
    }
}
