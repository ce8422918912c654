/*
 * Shows the deposit groups of one deposit as a list and reports taps to the hosting activity.
 * newInstance stores only the deposit's entity key. The task provider passes that key to
 * DepositService. dataLoaded keeps the returned container and calls setupView, which fills the
 * list and tells the callback the deposit is loaded. On recreation, onActivityCreated first looks
 * for an already loaded container in the saved state or arguments, so isLoaded can report true
 * without a new request. The host activity must implement Callback, because onAttach casts to it
 * and later calls use it with !!.
 */
package dk.daldelia.android.deposit

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.TaskManagerFragment
import dk.daldelia.android.TaskProvider
import dk.daldelia.android.ViewHolder
import dk.daldelia.android.deposit.model.DepositContentContainer
import dk.daldelia.android.deposit.model.DepositGroup
import dk.daldelia.android.deposit.model.DepositGroupsContainer
import dk.daldelia.android.deposit.model.DepositListItem
import dk.daldelia.android.deposit.service.DepositService
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.IResponseListener

/**
 * Lists the deposit groups of a single deposit.
 */
class DepositGroupsFragment : TaskManagerFragment<Void, DepositGroupsContainer>(), DepositContentInterface {
    /**
     * Set in onAttach from the host activity and used with !! for load and selection notices.
     */
    private var callback: Callback? = null
    private var mListView: ListView? = null
    private var mEmptyView: TextView? = null
    /**
     * Stays null until it is restored or delivered by dataLoaded. Its nullness is what isLoaded
     * and the load notices report.
     */
    private var mDepositGroupsContainer: DepositGroupsContainer? = null

    interface Callback : DepositContentListCallback {
        /**
         * Receives the full group list and the tapped row's position, which indexes that list
         * directly because the adapter shows the groups in list order.
         */
        fun onDepositGroupSelected(depositGroups: List<DepositGroup?>?, selectedIndex: Int)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // If the activity does not implement Callback, this cast throws ClassCastException.
        callback = activity as Callback?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.deposit_content_fragment, container, false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // handle recreation
        if (mDepositGroupsContainer == null) run {
            // Saved state takes precedence over the arguments. The arguments from newInstance hold
            // only the entity key, so on a first creation this lookup finds nothing and the data
            // comes from the task instead.
            var bundle: Bundle? = savedInstanceState
            if (bundle == null) {
                bundle = arguments
            }
            if (bundle != null) {
                mDepositGroupsContainer = bundle.getSerializable(DATA_DEPOSIT_GROUPS) as DepositGroupsContainer?
            }
        }
        // This reports false when nothing was restored. setupView reports true once data arrives.
        callback!!.currentDepositLoaded(mDepositGroupsContainer != null)
        mEmptyView = requireView().findViewById<View>(android.R.id.empty) as TextView
        mListView = (requireView().findViewById<View>(R.id.deposits_content_list) as ListView).also {
            // ListView shows this view while the adapter is absent or has zero rows.
            it.emptyView = mEmptyView
            // Position is used as the list index; item ids are not consulted.
            it.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                callback!!.onDepositGroupSelected(mDepositGroupsContainer!!.depositGroups, position)
            }
        }
        // Fills the list at once when a container was restored; otherwise only the title is set.
        setupView()
    }

    private fun setupView() {
        if (mDepositGroupsContainer != null) {
            // A new adapter is built on each call, so a later dataLoaded replaces the rows rather
            // than merging them.
            mListView!!.adapter = DepositGroupsAdapter(mDepositGroupsContainer!!.depositGroups)
            callback!!.currentDepositLoaded(true)
        }
        setActivityTitle()
    }

    private fun setActivityTitle() {
        // Skips the update while detached, since requireActivity would throw.
        if (activity != null) {
            // Without data, the activity's current title is written back unchanged.
            val title: CharSequence? = if (mDepositGroupsContainer != null) {
                mDepositGroupsContainer!!.label
            } else {
                requireActivity().title
            }
            requireActivity().title = title
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reapplies this fragment's title each time it becomes visible to the user.
        if (isVisibleToUser) {
            setActivityTitle()
        }
    }

    override fun getTaskProvider(): TaskProvider<Void?, DepositGroupsContainer?> {
        return object : TaskProvider<Void?, DepositGroupsContainer?>() {

            override fun loadData(listener: AbstractResponseListener<DepositGroupsContainer?>): AbstractAsync.AsyncTaskWrapper<Void?, DepositGroupsContainer?> {
                // Loads with the entity key stored by newInstance. The casts on the listener and
                // wrapper only adjust the nullability of the generic types.
                return DepositService.getDepositGroups(
                    listener as IResponseListener<DepositGroupsContainer>,
                    arguments!!.getSerializable(DATA_ENTITY_KEY) as EntityKey
                ) as AbstractAsync.AsyncTaskWrapper<Void?, DepositGroupsContainer?>
            }

            override fun dataLoaded(collection: DepositGroupsContainer?) {
                // A null result leaves any existing container in place and only changes the empty
                // view's text to the custody empty label.
                if (collection != null) {
                    mDepositGroupsContainer = collection
                    setupView()
                } else {
                    mEmptyView!!.setText(R.string.custody_empty_label)
                }
            }
        }
    }

    override fun isLoaded(): Boolean {
        return mDepositGroupsContainer != null
    }

    /**
     * Adapter over the loaded group list. A null list yields zero rows.
     */
    private inner class DepositGroupsAdapter(private val depositGroups: List<DepositGroup?>?) : BaseAdapter() {

        override fun getCount(): Int {
            return depositGroups?.size ?: 0
        }

        override fun getItem(position: Int): DepositGroup {
            // Both the list and the element are asserted non-null. ListView passes positions from
            // 0 up to getCount minus one.
            return depositGroups!![position]!!
        }

        override fun getItemId(position: Int): Long {
            // Every row has id 0, so clicks are resolved by position instead.
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var v = convertView
            // Inflates only when no recycled row is passed in. Recycled rows keep their earlier
            // text and visibility, so every field below is set again on each call.
            if (v == null) {
                val vi = activity!!.layoutInflater
                v = vi.inflate(R.layout.deposit_content_item_se, null)
            }

            val depositGroup = getItem(position)
            ViewHolder.getTextView(v, R.id.deposit_item_name).text = depositGroup.label
            ViewHolder.getTextView(v, R.id.deposit_item_value).text = bankConfiguration
                .formatAmount(
                    depositGroup.totalMarketValue,
                    false
                )

            // trade amount
            val totalTradeAmount: Amount? = depositGroup.totalTradeAmount
            // For example, a trade amount whose value is 0 hides both the label and value views,
            // just as a missing amount does. Any nonzero value, negative included, shows them.
            if (totalTradeAmount == null || totalTradeAmount.value == 0L) {
                ViewHolder.get<View>(v, R.id.deposit_item_tradeAmount)!!.visibility = View.GONE
                ViewHolder.get<View>(v, R.id.deposit_item_tradeAmountValue)!!.visibility = View.GONE
            } else {
                val tradeAmountLabel = ViewHolder.getTextView(v, R.id.deposit_item_tradeAmount)
                val tradeAmountValue = ViewHolder.getTextView(v, R.id.deposit_item_tradeAmountValue)
                // Visibility is reset explicitly because a recycled row may have been hidden for
                // an earlier group.
                tradeAmountLabel.visibility = View.VISIBLE
                tradeAmountValue.visibility = View.VISIBLE
                tradeAmountValue.text = bankConfiguration
                    .formatAmount(totalTradeAmount, false)
            }
            return v
        }
    }

    /**
     * This fragment exposes no single deposit container.
     */
    override val currentDeposit: DepositContentContainer?
        get() = null

    companion object {
        /**
         * The class-name prefix keeps these keys distinct from other entries in the same bundle.
         */
        private val DATA_ENTITY_KEY: String = DepositGroupsFragment::class.java.getName() + ".DATA_ENTITY_KEY"
        private val DATA_DEPOSIT_GROUPS: String = DepositGroupsFragment::class.java.getName() + ".DATA_DEPOSIT_GROUPS"

        @JvmStatic
        fun newInstance(depositListItem: DepositListItem): DepositGroupsFragment {
            return DepositGroupsFragment().also {
                val args = Bundle()
                // Only the entity key is passed; the groups themselves are fetched later by the
                // task provider.
                args.putSerializable(DATA_ENTITY_KEY, depositListItem.entityKey)
                it.arguments = args
            }
        }
    }
}
