/*
 * Hosts the subscription list fragment and a toolbar menu, and opens the form, convert and
 * fee-account screens from list selections and menu items. The list fragment passes the loaded
 * subscription list to onMessageServiceSubscriptionsLoaded, which stores it and recomputes which
 * menu items to show. The menu may be inflated before or after the list arrives, so both
 * onCreateOptionsMenu and the load callback refresh menu visibility. The activity registers as a
 * UserNotificationListener in onCreate, unregisters in onDestroy and refreshes the list when
 * notifications change.
 */
package dk.daldelia.android.messageservice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.UserNotificationListener
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.messageservice.model.MessageServiceEventType
import dk.daldelia.android.messageservice.model.MessageServiceSubscription
import dk.daldelia.android.messageservice.model.MessageServiceSubscriptionList
import dk.daldelia.android.model.login.ServiceConfiguration

/**
 * An activity representing a list of MessageServiceSubscriptions.
 *
 */
class MessageServiceListActivity : AbstractSignActivity(), MessageServiceListFragment.Callback, UserNotificationListener {
    /**
     * Both menu items stay null until onCreateOptionsMenu runs, or when the menu lacks that item.
     * The visibility refreshers skip them while they are null.
     */
    private var mMenuItemFeeAccount: MenuItem? = null
    private var mMenuItemConvert: MenuItem? = null
    /**
     * Null until the list fragment reports a load. It supplies the actions, fee account and
     * convertable entries that are passed to the screens launched from here.
     */
    private var subscriptions: MessageServiceSubscriptionList? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the fragment manager restores the fragment, so it is added only on first
        // creation. The tag lets listFragment find it later.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(this.mainContentFrameResourceId, MessageServiceListFragment.newInstance(), TAG_MESSAGE_SERVICE_FRAGMENT)
                    .commit()
        }

        GenericListener.registerListener(
            this,
            UserNotificationListener::class.java
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.message_service_list_top_toolbar, menu)

        mMenuItemConvert = menu.findItem(R.id.action_convert)
        if (mMenuItemConvert != null) {
            // Returning false leaves the click unconsumed, so normal menu-item handling still runs
            // after the activity starts.
            mMenuItemConvert!!.setOnMenuItemClickListener { item ->
                startActivity(MessageServiceConvertActivity.getLauncherIntent(this, this.subscriptions?.convertable))
                false
            }

            refreshVisibilityMenuItemConvert()
        }

        mMenuItemFeeAccount = menu.findItem(R.id.action_feeaccount)
        if (mMenuItemFeeAccount != null) {
            mMenuItemFeeAccount!!.setOnMenuItemClickListener { item ->
                startActivity(MessageServiceFeeAccountActivity.getLauncherIntent(this, this.subscriptions!!.feeAccount))
                false
            }

            refreshVisibilityMenuItemFeeAccount()
        }



        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        GenericListener.unregisterListener(
            this,
            UserNotificationListener::class.java
        )
        super.onDestroy()
    }

    override fun getTitleId(): Int = R.string.notification_title
    override fun showActionbarUp(): Boolean = true
    override fun isSecure(): Boolean = true
    /**
     * The screen is available when the user may either read or write notification services.
     */
    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean =
        (configuration.isUserNotificationsServicesRead || configuration.isUserNotificationsServicesWrite)



    override fun onMessageServiceSubscriptionSelected(messageServiceSubscription: MessageServiceSubscription?) {
        // The null-safe reads pass null for actions and fee account if the list has not loaded
        // yet.
        startActivity(MessageServiceFormActivity.getLauncherIntent(this, messageServiceSubscription, subscriptions?.actions, this.subscriptions?.feeAccount))
    }

    override fun onMessageServiceNewSubscription(messageServiceEventType: MessageServiceEventType?) {
        startActivity(MessageServiceFormActivity.getLauncherIntent(this, messageServiceEventType, subscriptions?.actions, this.subscriptions?.feeAccount))
    }

    override fun onUserNotificationsChanged() {
        // The !! throws if no list fragment is attached under its tag.
        val listFragment = this.listFragment
        listFragment!!.refresh()
    }

    private val listFragment: MessageServiceListFragment?
        get() = supportFragmentManager.findFragmentByTag(TAG_MESSAGE_SERVICE_FRAGMENT) as MessageServiceListFragment?

    override fun onMessageServiceSubscriptionsLoaded(messageServiceSubscriptionList: MessageServiceSubscriptionList?) {
        subscriptions = messageServiceSubscriptionList
        refreshVisibilityMenuItemConvert()
        refreshVisibilityMenuItemFeeAccount()
    }

    private fun refreshVisibilityMenuItemConvert() {
        if (mMenuItemConvert != null) {
            // The item is visible only when the convertable entries exist and are non-empty. For
            // example, an empty list hides the item.
            mMenuItemConvert!!.setVisible(subscriptions != null && subscriptions?.convertable != null && subscriptions?.convertable.orEmpty().isNotEmpty())
        }
    }

    /**
     * Shows the fee-account item once any non-null action has isChargesApply set. This method only
     * ever sets visibility to true, so in every other case the item keeps its current visibility.
     */
    private fun refreshVisibilityMenuItemFeeAccount() {
        if (mMenuItemFeeAccount == null) {
            return
        }

        if (subscriptions == null) {
            return
        }

        var hasAction = false
        for (action in subscriptions?.actions.orEmpty()) {
            if (action != null && action.isChargesApply) {
                hasAction = true
                break
            }
        }

        if (!hasAction) {
            return
        }

        if (mMenuItemFeeAccount == null) {
            return
        }

        mMenuItemFeeAccount!!.setVisible(true)
    }

    companion object {
        private val TAG = MessageServiceListActivity::class.java.name + ".TAG"
        /**
         * Tag under which the list fragment is added and later looked up by listFragment.
         */
        private val TAG_MESSAGE_SERVICE_FRAGMENT = MessageServiceListActivity::class.java.name + "TAG_MESSAGE_SERVICE_FRAGMENT"

        @JvmStatic
        fun getLauncherIntent(context: Context?): Intent {
            val intent = Intent(context, MessageServiceListActivity::class.java)
            return intent
        }
    }

}
