/*
 * Shows the user's message service subscriptions in a RecyclerView, with pull-to-refresh, an empty
 * state that may offer conversion, and a floating action menu for creating new subscriptions. A
 * load goes through MessageService.getSubscriptions. Its listener stores the result in
 * subscriptions and tells the host activity, then rebuilds the row view models and calls
 * refreshView, which picks the visible panel and rebuilds the menu. The fields subscriptions and
 * mViewModelSubscriptionList are shared by the list, the empty panels and the menu. Only the view
 * models survive a saved state, so after a restore subscriptions stays null until the next load.
 */
package dk.daldelia.android.messageservice

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Html
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu

import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.messageservice.model.ContactType
import dk.daldelia.android.messageservice.model.MessageServiceEventType
import dk.daldelia.android.messageservice.model.MessageServiceItemViewModel
import dk.daldelia.android.messageservice.model.MessageServiceSubscription
import dk.daldelia.android.messageservice.model.MessageServiceSubscriptionList
import dk.daldelia.android.messageservice.service.MessageService
import dk.daldelia.android.ui.StyledText

class MessageServiceListFragment : AbstractTaskFragment() {

    companion object {
        private val TAG = MessageServiceListFragment::class.java.name + ".TAG"
        /**
         * Bundle key under which onSaveInstanceState stores the row view models and
         * onActivityCreated reads them back.
         */
        protected val DATA_MESSAGE_SERVICE_LIST: String =
                MessageServiceListFragment::class.java.simpleName + ".DATA_MESSAGE_SERVICE_LIST"

        fun newInstance(): MessageServiceListFragment {
            return MessageServiceListFragment()
        }
    }

    /**
     * Last non-null result of getSubscriptions. It feeds the rows, the convert panel, the menu
     * actions and the per-contact-type counts, and is null before the first successful load and
     * after a restore.
     */
    var subscriptions: MessageServiceSubscriptionList? = null
    /**
     * Row models last built by getViewModelSubscriptionList or restored from the Bundle; this list
     * is what survives configuration changes.
     */
    private var mViewModelSubscriptionList: ArrayList<MessageServiceItemViewModel>? = null
    private var mFabMenu: FloatingActionMenu? = null
    private var mRecyclerView: RecyclerView? = null
    var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Host activity, assigned in onAttach; every user selection, finished load and menu choice is
     * reported through it.
     */
    var mListener: Callback? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement Callback, otherwise this cast throws ClassCastException
        // when the fragment attaches.
        mListener = context as Callback
    }

    /**
     * Contract the host activity fulfils to react to row taps, finished loads and requests for a
     * new subscription of a given event type.
     */
    interface Callback {
        fun onMessageServiceSubscriptionSelected(messageServiceSubscription: MessageServiceSubscription?)
        fun onMessageServiceSubscriptionsLoaded(messageServiceSubscriptionList: MessageServiceSubscriptionList?)
        fun onMessageServiceNewSubscription(messageServiceEventType: MessageServiceEventType?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.message_service_list_fragment, container, false)
    }

    /**
     * Views are looked up here rather than in onCreateView because the inflated layout is attached
     * by now.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mSwipeRefreshLayout = findViewById<View>(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        mRecyclerView = view?.findViewById<View>(R.id.recyclerView) as RecyclerView
        mRecyclerView?.layoutManager = LinearLayoutManager(context)
        mRecyclerView?.addItemDecoration(DividerItemDecoration(requireContext()))

        // Pull-to-refresh resets the MessageService cache before loading, and the layout's own
        // spinner serves as the indicator because loadSubscriptionsAndRefreshView skips
        // showProgressIndicator while isRefreshing is true.
        mSwipeRefreshLayout?.setOnRefreshListener {
            MessageService.resetCache()
            loadSubscriptionsAndRefreshView()
        }
        // A fresh start triggers a network load; a recreated fragment redraws from the saved view
        // models without loading.
        if (savedInstanceState == null) {
            loadSubscriptionsAndRefreshView()
        } else {
            // The cast yields null when the key is absent, and refreshView then shows an empty
            // state.
            mViewModelSubscriptionList = savedInstanceState.getSerializable(DATA_MESSAGE_SERVICE_LIST)
                    as ArrayList<MessageServiceItemViewModel>?
            mRecyclerView!!.adapter = MessageServiceListAdapter(mViewModelSubscriptionList)
            // The adapter set just above already exists, so refreshView only swaps its list and
            // notifies it.
            refreshView(mViewModelSubscriptionList)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(DATA_MESSAGE_SERVICE_LIST, mViewModelSubscriptionList)
        super.onSaveInstanceState(outState)
    }

    /**
     * Starts one load at a time: isRunning blocks a second call until done() has called stopped(),
     * so running() must be called before the request goes out.
     */
    private fun loadSubscriptionsAndRefreshView() {
        if (isRunning) {
            return
        }
        // Shows the fragment's own progress indicator only when the swipe spinner is not already
        // visible, so only one indicator appears.
        if (!mSwipeRefreshLayout!!.isRefreshing) {
            showProgressIndicator()
        }
        running()

        MessageService.getSubscriptions(object : AbstractResponseListener<MessageServiceSubscriptionList>(this) {
            override fun success(result: MessageServiceSubscriptionList?) {
                // A null result keeps the previous subscriptions and does not notify the host.
                if (result != null) {
                    subscriptions = result
                    mListener!!.onMessageServiceSubscriptionsLoaded(subscriptions!!)
                }
            }

            // Clears the running flag and both indicators, then redraws from subscriptions; if
            // this load stored nothing new, the earlier subscriptions are shown again, or an empty
            // list if none exist.
            override fun done() {
                stopped()
                hideProgressIndicator()
                mSwipeRefreshLayout!!.isRefreshing = false
                refreshView(getViewModelSubscriptionList())
            }
        })
    }

    /**
     * Chooses one of three panels: the list when there is at least one row, otherwise the convert
     * panel when convertable subscriptions exist, otherwise the plain empty text.
     */
    fun refreshView(viewModelSubscriptionList: ArrayList<MessageServiceItemViewModel>?) {
        val emptyText = findViewById<View>(R.id.subscription_list_empty)
        val subscriptionListEmptyConvert = findViewById<View>(R.id.subscription_list_empty_convert)

        if (viewModelSubscriptionList != null && viewModelSubscriptionList.size >= 1) {
            emptyText.visibility = View.GONE
            subscriptionListEmptyConvert.visibility = View.GONE
            mRecyclerView!!.visibility = View.VISIBLE

            // The adapter is created once and later reused, with its list replaced and a full
            // data-set change notified.
            val adapter = mRecyclerView!!.adapter as MessageServiceListAdapter?
            if (adapter == null) {
                mRecyclerView!!.adapter = MessageServiceListAdapter(viewModelSubscriptionList)
            } else {
                adapter.list = viewModelSubscriptionList
                adapter.notifyDataSetChanged()
            }

        } else {
            mRecyclerView!!.visibility = View.GONE

            if (showConvertBeskedServiceToNotificationsOption()) { // It is possible to convert beskedservice to notifications
                subscriptionListEmptyConvert.visibility = View.VISIBLE

                val convertButton = this.findViewById<Button>(R.id.convert_button)
                convertButton.setOnClickListener {
                    // The convert screen receives the convertable entries;
                    // showConvertBeskedServiceToNotificationsOption has already ensured they are
                    // non-null and non-empty.
                    startActivity(MessageServiceConvertActivity.getLauncherIntent(context, subscriptions?.convertable))
                }
                // Number of convertable subscriptions per contact type
                val convertLabel = findViewById<TextView>(R.id.convert)
                // Fills the label with counts per contact type; for example, convertable entries
                // with contacts MOBILE, MOBILE and EMAIL give the arguments 2 and 1.
                val text = getString(R.string.notification_subscription_list_convert_label,
                        getConvertableTypeCount(ContactType.MOBILE),
                        getConvertableTypeCount(ContactType.EMAIL))
                // The formatted string is parsed as HTML so markup in the string resource is
                // rendered as styling.
                convertLabel.text = Html.fromHtml(text)
            } else { // Simple empty message
                emptyText.visibility = View.VISIBLE
            }
        }

        // The action menu is rebuilt on every refresh, so it follows the latest subscriptions.
        setupAvailableActions()
    }

    /**
     * True only when a load has stored subscriptions and its convertable list holds at least one
     * entry.
     */
    protected fun showConvertBeskedServiceToNotificationsOption(): Boolean {
        return ((subscriptions != null) && (subscriptions!!.convertable != null) && subscriptions!!.convertable.size > 0)
    }


    /**
     * Replaces mViewModelSubscriptionList with a new list holding one view model per notification,
     * in the same order; it returns an empty list when subscriptions is null.
     */
    fun getViewModelSubscriptionList(): ArrayList<MessageServiceItemViewModel> {
        mViewModelSubscriptionList = ArrayList()
        subscriptions?.let {
            for (subscription in it.notifications) {
                mViewModelSubscriptionList!!.add(MessageServiceItemViewModel(subscription))
            }
        }
        return mViewModelSubscriptionList!!
    }


    /**
     * Tints the menu icon and first child, then hides the menu when there are no actions;
     * otherwise it clears the menu and adds one button per group of offered event types.
     */
    private fun setupAvailableActions() {
        mFabMenu = findViewById(R.id.fabMenu)

        mFabMenu!!.menuIconView.setColorFilter(
                ContextCompat.getColor( requireContext(), R.color.colorComplementaryPrimary),
                PorterDuff.Mode.SRC_ATOP)

        val firstButton = mFabMenu!!.getChildAt(0)
        // The child at index 0 is tinted and labelled only if it is a FloatingActionButton.
        if (firstButton is FloatingActionButton) {
            firstButton.setColorFilter(
                    ContextCompat.getColor( requireContext(), R.color.colorComplementaryPrimary),
                    PorterDuff.Mode.SRC_ATOP)
            firstButton.contentDescription = getString(R.string.notification_new_notification_action)
        }

        // If no actions are possible, hide the menu and exit this method
        if (subscriptions?.actions.isNullOrEmpty()) {
            mFabMenu!!.visibility = View.GONE
            return
        }
        mFabMenu!!.visibility = View.VISIBLE
        // Removing existing buttons first stops each refresh from adding duplicates.
        mFabMenu!!.removeAllMenuButtons()

        val drawable1 = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_plus)!!
        drawable1.setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.colorComplementaryPrimary),
                PorterDuff.Mode.SRC_ATOP)


        // Add action buttons
        if (isTypeInActionList(MessageServiceEventType.BALANCE) ||
                isTypeInActionList(MessageServiceEventType.BALANCE_GRT_THAN) ||
                isTypeInActionList(MessageServiceEventType.BALANCE_LESS_THAN)) {
            // Any of the three balance event types yields a single button, and that button always
            // requests BALANCE.
            addActionMenuItem(getString(R.string.notification_new_balance_subscription_action), MessageServiceEventType.BALANCE)
        }

        // Any of these five payment-related types yields a single button, which requests
        // INCOMPLETE_PAYMENT.
        if (isTypeInActionList(MessageServiceEventType.DEPOSIT_GRT_THAN) ||
                isTypeInActionList(MessageServiceEventType.PAYMENT_GRT_THAN) ||
                isTypeInActionList(MessageServiceEventType.EXPRESS_PAYMENT) ||
                isTypeInActionList(MessageServiceEventType.INCOMPLETE_PAYMENT) ||
                isTypeInActionList(MessageServiceEventType.EXPRES_TRANSFER_STATUS)) {
            addActionMenuItem(getString(R.string.notification_new_payment_subscription_action), MessageServiceEventType.INCOMPLETE_PAYMENT)
        }
        // Letters, like secure messages below, are offered only when the action exists and the
        // user has no such subscription yet.
        if (isTypeInActionList(MessageServiceEventType.LETTER) && !isTypeInSubscriptionList(MessageServiceEventType.LETTER)) {
            addActionMenuItem(getString(R.string.notification_documents_action), MessageServiceEventType.LETTER)
        }
        if (isTypeInActionList(MessageServiceEventType.SECURE_MESSAGE) && !isTypeInSubscriptionList(MessageServiceEventType.SECURE_MESSAGE)) {
            addActionMenuItem(getString(R.string.notification_secure_action), MessageServiceEventType.SECURE_MESSAGE)
        }
    }

    private fun addActionMenuItem(text: String, messageServiceEventType: MessageServiceEventType) {
        // The ContextThemeWrapper applies the MenuButtonsSmall style to the button created in
        // code.
        val button = FloatingActionButton(ContextThemeWrapper(activity, R.style.MenuButtonsSmall))
        button.labelText = text
        button.contentDescription = text
        button.setImageResource(R.drawable.ic_plus)
        button.setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.colorComplementaryPrimary),
                PorterDuff.Mode.SRC_ATOP)

        button.setOnClickListener {
            // Closes the menu with animation before the host is told which event type was chosen.
            val fabMenu = findViewById<View>(R.id.fabMenu) as FloatingActionMenu
            fabMenu.close(true)
            mListener!!.onMessageServiceNewSubscription(messageServiceEventType)
        }
        mFabMenu!!.addMenuButton(button)
    }


    /**
     * Linear scan of the offered actions; a null actions list counts as empty, and null entries
     * never match because action?.eventType is then null.
     */
    private fun isTypeInActionList(messageServiceEventType: MessageServiceEventType): Boolean {
        // Control which options are possible
        subscriptions?.let {
            for (action in it.actions ?: emptyList()) {
                if (action?.eventType == messageServiceEventType) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Scans the existing notifications for the given event type, returning false when nothing has
     * been loaded.
     */
    private fun isTypeInSubscriptionList(messageServiceEventType: MessageServiceEventType): Boolean {
        // Control which options are already subscribed to
        subscriptions?.let {
            for (subscription in it.notifications) {
                if (subscription.eventType == messageServiceEventType) {
                    return true
                }
            }
        }
        return false
    }

    override fun getTaskActivity(): AbstractTaskActivity {
        // Requires the fragment to be attached to an activity that extends AbstractTaskActivity;
        // otherwise it throws.
        return activity!! as AbstractTaskActivity
    }

    /**
     * Public trigger for a reload without resetting the cache; it is ignored while a load is still
     * running.
     */
    fun refresh() {
        loadSubscriptionsAndRefreshView()
    }

    /**
     * The list is a var so refreshView can swap in new rows without creating a new adapter.
     */
    private inner class MessageServiceListAdapter(var list: ArrayList<MessageServiceItemViewModel>?)
            : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        init {
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            // A null list gives zero rows instead of failing.
            return list?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.message_service_list_item, parent, false)
            return ViewHolderSubscription(view)
        }

        /**
         * Fills the row's four text slots according to the subscription's event type; which slots
         * are blank and which show the account, amount or contact differs per case below.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val model = list!![position]

            val viewHolder: ViewHolderSubscription = holder as ViewHolderSubscription
            val messageServiceSubscription = model.messageServiceSubscription
            when (messageServiceSubscription.eventType) {
                // Threshold types show the amount in bold top-right, and its content description
                // puts the amount label in front so screen readers announce what the number means.
                MessageServiceEventType.BALANCE_LESS_THAN, MessageServiceEventType.BALANCE_GRT_THAN,
                MessageServiceEventType.DEPOSIT_GRT_THAN, MessageServiceEventType.PAYMENT_GRT_THAN -> {
                    viewHolder.getTopStartTextView().text = StyledText(messageServiceSubscription.eventType!!.label).makeBold()

                    val balanceLabel = context!!.resources.getString(R.string.notification_balance_amount_label)
                    val payload = messageServiceSubscription.amount!!.localizedValue

                    viewHolder.getTopEndTextView().text = StyledText(payload).makeBold()
                    viewHolder.getTopEndTextView().contentDescription = balanceLabel + " " + payload

                    viewHolder.getBottomStartTextView().text = getAccountText(messageServiceSubscription)
                    viewHolder.getBottomEndTextView().text = ""
                }

                // Plain balance subscriptions show the day taken from the frequency id instead of
                // an amount.
                MessageServiceEventType.BALANCE -> {
                    viewHolder.getTopStartTextView().text = StyledText(messageServiceSubscription.eventType!!.label).makeBold()
                    viewHolder.getTopEndTextView().text = StyledText(messageServiceSubscription.frequency!!.id!!.day).makeBold()
                    viewHolder.getBottomStartTextView().text = getAccountText(messageServiceSubscription)
                    viewHolder.getBottomEndTextView().text = ""
                }

                // Letters and secure messages share one communication title, with the specific
                // event label underneath.
                MessageServiceEventType.LETTER, MessageServiceEventType.SECURE_MESSAGE -> {
                    viewHolder.getTopStartTextView().text = StyledText(getString(R.string.notification_communication_title)).makeBold()
                    viewHolder.getTopEndTextView().text = ""
                    viewHolder.getBottomStartTextView().text = messageServiceSubscription.eventType!!.label
                    viewHolder.getBottomEndTextView().text = ""
                }

                MessageServiceEventType.INCOMPLETE_PAYMENT, MessageServiceEventType.EXPRES_TRANSFER_STATUS -> {
                    viewHolder.getTopStartTextView().text = StyledText(messageServiceSubscription.eventType!!.label).makeBold()
                    viewHolder.getTopEndTextView().text = ""
                    viewHolder.getBottomStartTextView().text = getAccountText(messageServiceSubscription)
                    viewHolder.getBottomEndTextView().text = ""
                }

                // ECARD rows show the contact type's enum name and the contact value instead of an
                // account.
                MessageServiceEventType.ECARD -> {
                    viewHolder.getTopStartTextView().text = ""
                    viewHolder.getTopEndTextView().text = StyledText(messageServiceSubscription.contact!!.type!!.name).makeBold()
                    viewHolder.getBottomStartTextView().text = messageServiceSubscription.eventType!!.label
                    viewHolder.getBottomEndTextView().text = messageServiceSubscription.contact!!.value
                }

                else -> {
                    // Any other event type is still listed, with a not-supported title and its
                    // event label.
                    viewHolder.getTopStartTextView().setText(R.string.notification_type_not_supported_label)
                    viewHolder.getTopEndTextView().text = ""
                    viewHolder.getBottomStartTextView().text = messageServiceSubscription.eventType!!.label
                    viewHolder.getBottomEndTextView().text = ""
                }
            }
        }

        /**
         * Gives "name - id" when an account is set, for example "Savings - 1234"; otherwise a
         * bold, specially coloured "account missing" text.
         */
        private fun getAccountText(messageServiceSubscription: MessageServiceSubscription): CharSequence {
            return if (messageServiceSubscription.account != null) {
                messageServiceSubscription.account?.name + " - " + messageServiceSubscription.account?.localizedAccountId
            } else {
                val text = context!!.getString(R.string.notification_account_missing)
                StyledText(text)
                        .makeBold().setColor(context!!.resources.getColor(R.color.colorAccountMissing))
            }
        }


        /**
         * The whole row is clickable; a tap looks up the row's model and reports its subscription
         * to the host.
         */
        inner class ViewHolderSubscription(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

            private val topStartTextView = v.findViewById<View>(R.id.topStart) as TextView
            private val topEndTextView = v.findViewById<View>(R.id.topEnd) as TextView
            private val bottomStartTextView = v.findViewById<View>(R.id.bottomStart) as TextView
            private val bottomEndTextView = v.findViewById<View>(R.id.bottomEnd) as TextView

            init {
                v.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                // The layout manager converts the tapped view into its adapter position, which
                // indexes directly into list.
                val model = list!![mRecyclerView!!.layoutManager!!.getPosition(view)]
                mListener!!.onMessageServiceSubscriptionSelected(model.messageServiceSubscription)
            }

            fun getTopStartTextView(): TextView {
                return topStartTextView
            }

            fun getTopEndTextView(): TextView {
                return topEndTextView
            }

            fun getBottomStartTextView(): TextView {
                return bottomStartTextView
            }

            fun getBottomEndTextView(): TextView {
                return bottomEndTextView
            }
        }
    }

    /**
     * Counts convertable entries whose contact has the given type; entries or contacts that are
     * null are not counted. It needs subscriptions to be non-null, which the convert branch of
     * refreshView has already checked.
     */
    private fun getConvertableTypeCount(contactType: ContactType): Int {
        var count = 0
        for (subscription in subscriptions!!.convertable) {
            if (subscription?.contact?.type == contactType) {
                count++
            }
        }
        return count
    }
}
