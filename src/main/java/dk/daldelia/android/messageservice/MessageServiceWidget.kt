/*
 * Shows the user's notification subscriptions on a dashboard as up to three two-row list entries,
 * and drives a footer toolbar menu that opens the list, convert and form activities. On creation
 * it first asks PushService whether a sync is required: if so it shows a device-not-ready message
 * and hides the toolbar, otherwise it restores the subscription list from saved state or fetches
 * it through MessageService. That cached list is the shared state: loading fills it,
 * setupMessageServiceList renders it, menu and item handlers pass its actions and fee account to
 * launched activities, and it is written to the instance state bundle. Notification-change and
 * push-token callbacks are posted to mHandler; they are registered in onAttached and unregistered
 * in onDestroy. Each render ends by possibly starting a two-step feature introduction.
 */
package dk.daldelia.android.messageservice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView

import dk.daldelia.android.IDashboardWidget
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.UserNotificationListener
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.messageservice.model.ContactType
import dk.daldelia.android.messageservice.model.MessageServiceEventType
import dk.daldelia.android.messageservice.model.MessageServiceSubscription
import dk.daldelia.android.messageservice.model.MessageServiceSubscriptionList
import dk.daldelia.android.messageservice.service.MessageService
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.model.miscellanious.Overview
import dk.daldelia.android.model.miscellanious.WidgetAction
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel
import dk.daldelia.android.pushmessage.OnMessageServiceTokenRegistration
import dk.daldelia.android.pushmessage.service.PushService
import dk.daldelia.android.task.SilentListener
import dk.daldelia.android.ui.ListItemModel
import dk.daldelia.android.ui.StyledText
import dk.daldelia.android.widget.AbstractWidget
import dk.daldelia.android.widget.AbstractWidgetListAdapter
import dk.daldelia.android.widget.WidgetList
import dk.daldelia.android.widget.WidgetListAdapterTwoRows

import java.io.Serializable

/**
 * Extends AbstractWidget and implements both listener interfaces so the same object receives
 * notification-change events and push token registration results; the constructor arguments go
 * straight to AbstractWidget.
 */
class MessageServiceWidget(
    widgetId: String?,
    expanded: Boolean,
    arguments: Map<String, Any>?,
) : AbstractWidget(widgetId, expanded, arguments), UserNotificationListener,
    OnMessageServiceTokenRegistration {

    /**
     * These three views are looked up in onWidgetCreated and stay null before it; at most one of
     * list, empty view and not-ready text is meant to be visible after a render.
     */
    private var emptyView: View? = null
    private var deviceNotReadyView: TextView? = null
    private var widgetList: WidgetList? = null
    /**
     * Null means not loaded yet or cleared by onRefresh; showList uses that null to decide between
     * rendering and fetching.
     */
    private var messageServiceSubscriptions: MessageServiceSubscriptionList? = null
    /**
     * Each known item id launches an activity and returns true to consume the click, and unknown
     * ids return false. The list may still be null when an item is tapped, so the safe calls hand
     * null values on to the launcher intents.
     */
    private val mOnMenuItemClickListener = Toolbar.OnMenuItemClickListener { item: MenuItem ->
        val activity = parentFragment.activity
        if (item.itemId == R.id.message_service_widget_action_view_all) {
            startActivity(MessageServiceListActivity.getLauncherIntent(activity))
            true
        } else if (item.itemId == R.id.message_service_widget_action_convert) {
            // The convert screen receives only the convertable entries of the cached list.
            startActivity(MessageServiceConvertActivity.getLauncherIntent(activity, messageServiceSubscriptions?.convertable))
            true
        } else if (item.itemId == R.id.message_service_widget_action_new_balance_subscription) {
            // The four new-subscription items differ only in the event type given to the form; all
            // pass the cached actions and fee account as they are at click time.
            startActivity(
                MessageServiceFormActivity.getLauncherIntent(
                    activity,
                    MessageServiceEventType.BALANCE,
                    messageServiceSubscriptions?.actions,
                    messageServiceSubscriptions?.feeAccount))
            true
        } else if (item.itemId == R.id.message_service_widget_action_new_payment_subscription) {
            startActivity(
                MessageServiceFormActivity.getLauncherIntent(
                    activity,
                    MessageServiceEventType.INCOMPLETE_PAYMENT,
                    messageServiceSubscriptions?.actions,
                    messageServiceSubscriptions?.feeAccount
                )
            )
            true
        } else if (item.itemId == R.id.message_service_widget_action_documents) {
            startActivity(
                MessageServiceFormActivity.getLauncherIntent(
                    activity,
                    MessageServiceEventType.LETTER,
                    messageServiceSubscriptions?.actions,
                    messageServiceSubscriptions?.feeAccount
                )
            )
            true
        } else if (item.itemId == R.id.message_service_widget_action_secure) {
            startActivity(
                MessageServiceFormActivity.getLauncherIntent(
                    activity,
                    MessageServiceEventType.SECURE_MESSAGE,
                    messageServiceSubscriptions?.actions,
                    messageServiceSubscriptions?.feeAccount
                )
            )
            true
        } else {
            false
        }
    }

    /**
     * Shared by getTitle and the widget action label, so both always show the same text.
     */
    private val titleResourceId: Int
        get() = R.string.notification_title

    override fun isSecure(): Boolean {
        return true
    }

    /**
     * The service counts as available when the configuration grants either read or write access to
     * user notification services.
     */
    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return configuration.isUserNotificationsServicesRead || configuration.isUserNotificationsServicesWrite
    }

    override fun isWidgetAvailable(operationalStatusConfiguration: WidgetServiceConfigurationModel): Boolean {
        return operationalStatusConfiguration.isUserNotifications
    }

    /**
     * Builds one action that opens the full list activity under the widget title; its overview
     * count is -1 for any overview passed in.
     */
    override fun getWidgetActions(context: Context): ArrayList<WidgetAction> {
        val widgetActions = ArrayList<WidgetAction>()
        widgetActions.add(object : WidgetAction {
            override fun getAction(): Intent {
                return MessageServiceListActivity.getLauncherIntent(context)
            }

            override fun getlabel(): CharSequence {
                return context.resources.getString(titleResourceId)
            }

            override fun getOverviewCount(overview: Overview): Int {
                return -1
            }
        })
        return widgetActions
    }

    /**
     * Paired with the unregistration in onDestroy; the callbacks these registrations deliver are
     * posted to mHandler before they touch views.
     */
    override fun onAttached(widgetContainer: IDashboardWidget.WidgetContainer) {
        super.onAttached(widgetContainer)
        GenericListener.registerListener(this, UserNotificationListener::class.java)
        PushService.registerOnMessageServiceTokenRegistrationListener(this)
    }

    /**
     * attachToRoot is false, so attaching the inflated view is left to the caller.
     */
    override fun onCreateView(parent: ViewGroup, savedInstanceState: Bundle?): View {
        return LayoutInflater.from(context).inflate(R.layout.message_service_widget, parent, false)
    }

    override fun onWidgetCreated(savedInstanceState: Bundle?) {
        super.onWidgetCreated(savedInstanceState)
        // The layout must contain these ids with these view types; the casts throw if a view is
        // missing or of another type.
        widgetList = findViewById(R.id.messageServiceWidgetList) as WidgetList
        emptyView = findViewById(android.R.id.empty)
        deviceNotReadyView = findViewById(R.id.deviceNotReady) as TextView
        // While a push sync is required, saved state is ignored and nothing is fetched; the list
        // appears later through onRegistrationSuccess. loadOverView runs in both branches, and its
        // result reaches the empty onOverViewLoaded.
        if (PushService.syncRequired()) {
            showDeviceNotReadyForPushNotifications()
        } else {
            if (savedInstanceState != null) {
                // A restored list lets showList render straight away without calling
                // MessageService.
                messageServiceSubscriptions = savedInstanceState.getSerializable(DATA_MESSAGE_SERVICE_SUBSCRIPTION_LIST) as MessageServiceSubscriptionList?
            }
            showList()
        }
        loadOverView()
    }

    /**
     * Clearing the cache before loading forces a fresh fetch; while a sync is still required, a
     * refresh does nothing.
     */
    override fun onRefresh() {
        if (!PushService.syncRequired()) {
            messageServiceSubscriptions = null
            loadMessageServiceSubscriptions()
        }
    }

    override fun onSaveWidgetInstanceState(outState: Bundle) {
        super.onSaveWidgetInstanceState(outState)
        // Stored under the same key that onWidgetCreated reads back; null is stored when nothing
        // has loaded yet.
        outState.putSerializable(DATA_MESSAGE_SERVICE_SUBSCRIPTION_LIST, messageServiceSubscriptions)
    }

    /**
     * The finally block unregisters both listeners even if super.onDestroy throws.
     */
    override fun onDestroy() {
        try {
            super.onDestroy()
        } finally {
            GenericListener.unregisterListener(this, UserNotificationListener::class.java)
            PushService.unregisterOnMessageServiceTokenRegistrationListener(this)
        }
    }

    override fun getTitle(): CharSequence {
        return resources.getString(titleResourceId)
    }

    override fun getWidgetFooterMenuResourceId(): Int {
        return R.menu.message_service_widget_menu
    }

    override fun getWidgetFooterOnMenuItemClickListener(): Toolbar.OnMenuItemClickListener {
        return mOnMenuItemClickListener
    }

    override fun onOverViewLoaded(overview: Overview) {}
    /**
     * The isRunning/running/done guard makes a second call return at once while a request is in
     * flight, so overlapping refreshes produce a single request. The lambda given to
     * WidgetResponseListener reruns this method, and done() forwards to the widget's done so the
     * guard clears after the request finishes.
     */
    private fun loadMessageServiceSubscriptions() {
        if (isRunning()) return
        running()
        MessageService.getSubscriptions(object : WidgetResponseListener<MessageServiceSubscriptionList?>(
            this,
            { loadMessageServiceSubscriptions() }) {
            override fun success(messageServiceSubscriptionListMessageService: MessageServiceSubscriptionList?) {
                // A null result keeps the previous value of the field, which may be null, and
                // skips rendering.
                messageServiceSubscriptionListMessageService?.let {
                    messageServiceSubscriptions = it
                    setupMessageServiceList()
                }
            }

            override fun done() {
                super.done()
                this@MessageServiceWidget.done()
            }
        })
    }

    /**
     * Renders from the cache when present, otherwise starts a fetch whose success renders later.
     */
    private fun showList() {
        if (messageServiceSubscriptions != null) {
            setupMessageServiceList()
        } else {
            loadMessageServiceSubscriptions()
        }
    }

    /**
     * Uses !! on views found in onWidgetCreated, so it must not run before that; the message is
     * formatted with the app title string.
     */
    private fun showDeviceNotReadyForPushNotifications() {
        val bankName = resources.getString(R.string.mobilebank_app_title)
        widgetList!!.visibility = View.GONE
        deviceNotReadyView!!.visibility = View.VISIBLE
        deviceNotReadyView!!.text =
            resources.getString(R.string.notification_error_device_not_ready, bankName)
        widgetToolbar.visibility = View.GONE
    }

    /**
     * Requires a loaded list, because of the !!. All subscriptions are scanned, but only the first
     * MAX_SIZE become items: with five subscriptions where the fifth is a LETTER, three items show
     * and the documents menu item is still hidden.
     */
    private fun setupMessageServiceList() {
        val convertView = findViewById(R.id.convert) as TextView
        val menu = widgetToolbar.menu
        // Both flags start true and turn false once any subscription of that type exists, so a
        // single LETTER subscription hides the new-letter menu item.
        var showEventTypeLetter = true
        var showEventTypeSecureMessage = true
        val items = mutableListOf<MessageServiceListItem>()
        // Turns the toolbar back on in case showDeviceNotReadyForPushNotifications hid it before a
        // successful registration.
        widgetToolbar.visibility = View.VISIBLE
        for (subscription in messageServiceSubscriptions!!.notifications) {
            if (items.size < MAX_SIZE) {
                items.add(MessageServiceListItem.createMessageServiceListItem(context, subscription))
            }
            when (subscription.eventType) {
                MessageServiceEventType.LETTER -> showEventTypeLetter = false
                MessageServiceEventType.SECURE_MESSAGE -> showEventTypeSecureMessage = false
                else -> {}
            }
        }
        // MAX_SIZE is above zero, so items is empty exactly when the list holds no notifications.
        if (items.isEmpty()) {
            emptyView?.visibility = View.VISIBLE
            deviceNotReadyView?.visibility = View.GONE
            widgetList?.visibility = View.GONE
            menu?.findItem(R.id.message_service_widget_action_view_all)?.isVisible = false
            // Example: two convertables with MOBILE contacts and one with EMAIL fill the label
            // with 2 and 1; the text is then rendered as HTML.
            if (showConvertCurrentServiceToNotificationsOption()) {
                val convertText =
                    resources.getString(R.string.notification_subscription_list_convert_label,
                        getConvertablesCounter(ContactType.MOBILE),
                        getConvertablesCounter(ContactType.EMAIL))
                convertView.text = Html.fromHtml(convertText)
                convertView.visibility = View.VISIBLE
                menu?.findItem(R.id.message_service_widget_action_convert)?.isVisible = true
            }
        } else {
            emptyView?.visibility = View.GONE
            deviceNotReadyView?.visibility = View.GONE
            widgetList?.visibility = View.VISIBLE
            convertView.visibility = View.GONE
            menu?.findItem(R.id.message_service_widget_action_convert)?.isVisible = false
            // A new adapter is built on every render; a tap opens the form for that item's
            // subscription with the actions and fee account read at tap time.
            widgetList!!.setWidgetListAdapter(WidgetListAdapterTwoRows(
                context,
                items.toTypedArray()
            ).apply {
                setOnItemSelectedListener(
                    AbstractWidgetListAdapter.OnItemSelectedListener { view, item ->
                        startActivity(
                            MessageServiceFormActivity.getLauncherIntent(
                                context,
                                item.domainModel,
                                messageServiceSubscriptions?.actions,
                                messageServiceSubscriptions?.feeAccount
                            )
                        )
                    })
            })
            menu?.findItem(R.id.message_service_widget_action_view_all)?.isVisible = true
        }
        // Runs after either branch, so the menu reflects the offered actions whether or not
        // subscriptions exist.
        setupAvailableActions(showEventTypeLetter, showEventTypeSecureMessage)

        showIntro()
    }

    /**
     * Only turns items on, apart from the letter and secure items: balance and payment items are
     * never hidden here, so earlier visibility and the menu resource default persist. Letter and
     * secure items are visible only when the action is offered and no subscription of that type
     * exists; null actions fall to else.
     */
    private fun setupAvailableActions(
        showEventTypeLetter: Boolean,
        showEventTypeSecureMessage: Boolean,
    ) {
        for (action in messageServiceSubscriptions!!.actions) {
            when (action?.eventType) {
                MessageServiceEventType.LETTER -> {
                    widgetToolbar.menu.findItem(R.id.message_service_widget_action_documents)
                        .isVisible = showEventTypeLetter
                }

                MessageServiceEventType.SECURE_MESSAGE -> {
                    widgetToolbar.menu.findItem(R.id.message_service_widget_action_secure).isVisible =
                        showEventTypeSecureMessage
                }

                MessageServiceEventType.BALANCE_LESS_THAN,
                MessageServiceEventType.BALANCE_GRT_THAN,
                MessageServiceEventType.BALANCE,
                ->
                    widgetToolbar.menu.findItem(R.id.message_service_widget_action_new_balance_subscription)
                        .isVisible = true

                MessageServiceEventType.PAYMENT_GRT_THAN,
                MessageServiceEventType.DEPOSIT_GRT_THAN,
                MessageServiceEventType.INCOMPLETE_PAYMENT,
                MessageServiceEventType.EXPRESS_PAYMENT,
                MessageServiceEventType.EXPRES_TRANSFER_STATUS,
                ->
                    widgetToolbar.menu.findItem(R.id.message_service_widget_action_new_payment_subscription)
                        .isVisible = true

                else -> {}
            }
        }
    }

    /**
     * True only when convertables exist and there are no notifications: two convertables and an
     * empty or null notification list give true, while any notification gives false.
     */
    private fun showConvertCurrentServiceToNotificationsOption(): Boolean {
        if (messageServiceSubscriptions != null && messageServiceSubscriptions!!.convertable != null) {
            return messageServiceSubscriptions!!.convertable.size > 0 && (messageServiceSubscriptions!!.notifications == null || messageServiceSubscriptions!!.notifications
                .isEmpty())
        }
        return false
    }

    /**
     * Counts convertables whose contact type equals the argument; a null cache or null convertable
     * list counts 0.
     */
    private fun getConvertablesCounter(contactType: ContactType?): Int {
        var counter = 0
        for (messageServiceSubscription in messageServiceSubscriptions?.convertable ?: emptyList()) {
            if (shouldIncrementConvertableCounter(contactType, messageServiceSubscription)) {
                counter++
            }
        }
        return counter
    }

    private fun shouldIncrementConvertableCounter(
        contactType: ContactType?,
        messageServiceSubscription: MessageServiceSubscription?,
    ): Boolean {
        // Entries without a contact are never counted, even when contactType is null.
        return messageServiceSubscription?.contact != null && contactType == messageServiceSubscription.contact?.type
    }

    /**
     * Posting to mHandler defers the refresh to the handler's thread instead of the caller's.
     */
    override fun onUserNotificationsChanged() {
        mHandler.post { onRefresh() }
    }

    /**
     * Two-row item model: the top row holds a label and a value, the bottom start holds account
     * text or a type label, and the bottom end is always empty.
     */
    private class MessageServiceListItem(
        topStart: CharSequence,
        topEnd: CharSequence,
        bottomStart: CharSequence,
        bottomEnd: CharSequence,
        domainModel: MessageServiceSubscription,
    ) : ListItemModel<MessageServiceSubscription?>(
        topStart,
        topEnd,
        bottomStart,
        bottomEnd,
        domainModel
    ), Serializable {
        companion object {
            /**
             * Chooses row content by event type. Every branch dereferences eventType with !!, so a
             * subscription without one throws; amount, frequency and contact are likewise required
             * for the branches that use them.
             */
            fun createMessageServiceListItem(
                context: Context,
                messageServiceSubscription: MessageServiceSubscription,
            ): MessageServiceListItem {
                val listItem: MessageServiceListItem

                when (messageServiceSubscription.eventType) {
                    // Threshold types show the threshold amount top right and the account below.
                    MessageServiceEventType.BALANCE_LESS_THAN, MessageServiceEventType.BALANCE_GRT_THAN, MessageServiceEventType.DEPOSIT_GRT_THAN, MessageServiceEventType.PAYMENT_GRT_THAN -> {
                        listItem = MessageServiceListItem(
                            StyledText(messageServiceSubscription.eventType!!.label).makeBold(),
                            StyledText(messageServiceSubscription.amount!!.localizedValue).makeBold(),
                            getAccountText(context, messageServiceSubscription),
                            "",
                            messageServiceSubscription
                        )
                    }

                    // BALANCE shows the day taken from the frequency id instead of an amount.
                    MessageServiceEventType.BALANCE -> listItem = MessageServiceListItem(
                        StyledText(messageServiceSubscription.eventType!!.label).makeBold(),
                        StyledText(messageServiceSubscription.frequency!!.id!!.day).makeBold(),
                        getAccountText(context, messageServiceSubscription),
                        "",
                        messageServiceSubscription
                    )

                    MessageServiceEventType.INCOMPLETE_PAYMENT, MessageServiceEventType.EXPRES_TRANSFER_STATUS -> listItem =
                        MessageServiceListItem(
                            StyledText(messageServiceSubscription.eventType!!.label).makeBold(),
                            "",
                            getAccountText(context, messageServiceSubscription),
                            "",
                            messageServiceSubscription
                        )

                    // Letter and secure subscriptions share one bold title, with the type label on
                    // the second row.
                    MessageServiceEventType.LETTER, MessageServiceEventType.SECURE_MESSAGE -> listItem =
                        MessageServiceListItem(
                            StyledText(context.getString(R.string.notification_communication_title)).makeBold(),
                            "",
                            messageServiceSubscription.eventType!!.label,
                            "",
                            messageServiceSubscription
                        )

                    // ECARD puts the contact type's enum name in the title.
                    MessageServiceEventType.ECARD -> listItem = MessageServiceListItem(
                        StyledText(messageServiceSubscription.contact!!.type!!.name).makeBold(),
                        "",
                        messageServiceSubscription.eventType!!.label,
                        "",
                        messageServiceSubscription
                    )

                    else -> listItem = MessageServiceListItem(
                        StyledText(context.getString(R.string.notification_type_not_supported_label)).makeBold(),
                        "",
                        messageServiceSubscription.eventType!!.label,
                        "",
                        messageServiceSubscription
                    )
                }


                return listItem
            }

            private fun getAccountText(
                context: Context,
                messageServiceSubscription: MessageServiceSubscription,
            ): CharSequence {
                // With an account, the text reads as the account name, a dash and the localized
                // account id; without one, a bold message in the missing-account colour is shown.
                val accountText: CharSequence = if (messageServiceSubscription.account != null) {
                    ("${messageServiceSubscription.account!!.name} - " +
                            messageServiceSubscription.account!!.localizedAccountId)
                } else {
                    StyledText(context.getString(R.string.notification_account_missing)).makeBold()
                        .setColor(context.resources.getColor(R.color.colorAccountMissing))
                }
                return accountText
            }
        }
    }

    /**
     * After registration, showList either renders the cached list or fetches it, and
     * setupMessageServiceList hides the not-ready text again.
     */
    override fun onRegistrationSuccess() {
        mHandler.post { showList() }
    }

    override fun onRegistrationError() {
        mHandler.post { showDeviceNotReadyForPushNotifications() }
    }

    /**
     * Runs after every render when the bank configuration allows it, and does nothing unless the
     * context is an Activity. After 3500 ms step 1 highlights the tab title; tapping it clicks the
     * title, scrolls to the widget and starts step 2 when scrolling finishes.
     */
    private fun showIntro() {
        if (!bankConfiguration.showFeatureIntroduction()) {
            return
        }
        Handler().postDelayed({
            if (context is Activity) {
                val activity = context as Activity
                try {
                    TapTargetView.showFor(
                        activity,
                        TapTarget.forView(
                            tabTitleView,
                            resources.getString(R.string.highlight_newfeature_notification_title_step1),
                            resources.getString(R.string.highlight_newfeature_notification_body_step1)
                        )
                            .targetRadius(80)
                            .outerCircleAlpha(0.90f)
                            .textColor(dk.daldelia.android.account.R.color.colorComplementaryPrimary)
                            .descriptionTextAlpha(1f),
                        object : TapTargetView.Listener() {
                            override fun onTargetClick(view: TapTargetView) {
                                super.onTargetClick(view)

                                tabTitleView.performClick()

                                scrollToView(widgetView.rootView,
                                    object : SilentListener<Any?>() {
                                        override fun done() {
                                            try {
                                                showIntroStep2()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                    })
                            }

                            override fun onOuterCircleClick(view: TapTargetView) {
                                super.onOuterCircleClick(view)
                            }

                            // Step 1 records the introduction as shown on dismissal, so closing it
                            // without tapping still marks it as shown.
                            override fun onTargetDismissed(view: TapTargetView, userInitiated: Boolean) {
                                setFeatureIntroductionShown()
                            }
                        })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, 3500)
    }

    /**
     * Highlights the toolbar overflow and records the intro as shown only when its target is
     * tapped. Failures are rethrown wrapped and reach the try block in the scroll listener, which
     * prints them.
     */
    @Throws(Exception::class)
    private fun showIntroStep2() {
        if (context is Activity && widgetToolbar != null) {
            try {
                TapTargetView.showFor(
                    context as Activity,
                    TapTarget.forToolbarOverflow(
                        widgetToolbar,
                        resources.getString(R.string.highlight_newfeature_notification_title_step2),
                        resources.getString(R.string.highlight_newfeature_notification_body_step2)
                    )
                        .outerCircleAlpha(0.90f)
                        .textColor(R.color.colorComplementaryPrimary) // Specify a color for the text
                        .descriptionTextAlpha(1f),
                    object : TapTargetView.Listener() {
                        override fun onTargetClick(view: TapTargetView) {
                            super.onTargetClick(view)
                            setFeatureIntroductionShown()
                        }

                        override fun onOuterCircleClick(view: TapTargetView) {
                            super.onOuterCircleClick(view)
                        }

                        override fun onTargetDismissed(view: TapTargetView, userInitiated: Boolean) {

                        }
                    })
            } catch (e: Exception) {
                throw Exception(e)
            }
        }
    }

    /**
     * Writes true under the name of the introduction preference key.
     */
    private fun setFeatureIntroductionShown() {
        PreferenceUtils.editPreferences { editor: SharedPreferences.Editor ->
            editor.putBoolean(
                PreferenceUtils.PreferenceKeys.messageServiceFeatureIntroductionShown.name, true
            )
        }
    }

    companion object {
        /**
         * Caps the number of subscriptions listed in the widget; the rest are reached through the
         * view-all item.
         */
        private const val MAX_SIZE = 3
        private val TAG = MessageServiceWidget::class.java.simpleName + "_TAG"
        /**
         * Bundle key prefixed with the class's simple name.
         */
        private val DATA_MESSAGE_SERVICE_SUBSCRIPTION_LIST = MessageServiceWidget::class.java.simpleName + ".DATA_MESSAGE_SERVICE_SUBSCRIPTION_LIST"
    }
}
