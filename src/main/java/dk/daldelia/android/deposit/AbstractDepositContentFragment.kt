/*
 * Shows one deposit's contents as a list under a header with the total market value, and leaves
 * fetching and row layout to subclasses. The fragment's arguments carry the deposit's entity key,
 * which the task provider's loadData hands to getDepositContent. When the data arrives, dataLoaded
 * stores the container, sets the activity title and calls setupView, which fills the adapter and
 * header. The host activity must implement Callback: it is told when the deposit is loaded and
 * when a row is tapped. The loaded container is saved with the instance state and restored in
 * onActivityCreated.
 */
package dk.daldelia.android.deposit

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.HeaderTwoLine
import dk.daldelia.android.TaskManagerFragment
import dk.daldelia.android.TaskProvider
import dk.daldelia.android.deposit.model.DepositContent
import dk.daldelia.android.deposit.model.DepositContentContainer
import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.task.AbstractAsync

abstract class AbstractDepositContentFragment : TaskManagerFragment<String?, DepositContentContainer>(), DepositContentInterface {
    companion object {
        /**
         * Both keys are prefixed with a class name so they do not collide with other entries in a
         * shared bundle or arguments map.
         */
        private val DATA_DEPOSIT_ENTITY_KEY = DepositContentFragment::class.java.name + "DATA_DEPOSIT_NUMBER"
        private val DATA_DEPOSIT = DepositContentFragment::class.java.name + "DATA_DEPOSIT"

        @JvmStatic
        protected fun getBundle(depositEntityKey: EntityKey?): Bundle {
            val bundle = Bundle()
            bundle.putSerializable(DATA_DEPOSIT_ENTITY_KEY, depositEntityKey)
            return bundle
        }
    }

    private var listener: Callback? = null
    private var mCurrentDeposit: DepositContentContainer? = null
    /**
     * Exposed through DepositContentInterface so the hosting pager adapter can ask each page for
     * its loaded container.
     */
    override var currentDeposit: DepositContentContainer?
        get() = mCurrentDeposit
        set(currentDeposit) {
            mCurrentDeposit = currentDeposit
        }
    private var contentAdapter: DepositContentAdapter? = null
    private var emptyView: TextView? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Any host that does not implement Callback makes this cast throw ClassCastException.
        listener = activity as Callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.deposit_content_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reports "not loaded" first, so the host hides its info action until setupView later
        // reports true.
        listener!!.currentDepositLoaded(false)
        // The adapter is made once per fragment instance and reused when the view is recreated, so
        // it keeps its items.
        if (contentAdapter == null) {
            contentAdapter = DepositContentAdapter()
        }
        val listView = requireView().findViewById<ListView>(R.id.deposits_content_list)
        emptyView = findViewById<TextView>(android.R.id.empty)
        listView.setEmptyView(emptyView)
        listView.adapter = contentAdapter
        // Passes the tapped position together with the adapter's whole list, so the host can open
        // a detail view starting at that row.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> listener!!.onDespositContentSelected(position, contentAdapter!!.depositListItems) }
        // Restores the container saved by onSaveInstanceState, so a recreated fragment fills its
        // list at once from the saved data.
        if (savedInstanceState != null) {
            mCurrentDeposit = savedInstanceState.getSerializable(DATA_DEPOSIT) as DepositContentContainer?
        }
        if (currentDeposit != null) {
            setupView()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The container is a RestApiModel, so it is Serializable.
        outState.putSerializable(DATA_DEPOSIT, mCurrentDeposit)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // In a pager this runs when the page becomes visible, so the title follows the shown
        // deposit; the activity check covers a hint that arrives while the fragment is not
        // attached.
        if (isVisibleToUser && activity != null) {
            requireActivity().title = title
        }
    }

    /**
     * Must run after onActivityCreated, because the else branch relies on emptyView having been
     * looked up there.
     */
    private fun setupView() {
        if (currentDeposit != null) {
            contentAdapter!!.setDepositDetails(mCurrentDeposit!!.depositContent)
            val line = requireView().findViewById<HeaderTwoLine>(R.id.deposit_content_header)
            // The second header line shows the total market value, formatted by the bank
            // configuration.
            line.setTextSecond(bankConfiguration.formatAmount(mCurrentDeposit!!.totalMarketValue, false))
            requireView().findViewById<View>(R.id.deposit_content_header).visibility = View.VISIBLE
            listener!!.currentDepositLoaded(true)
        } else {
            emptyView!!.setText(R.string.custody_empty_label)
        }
    }

    // Uses the deposit label when the deposit has no title
    val title: String?
        get() = if (currentDeposit == null) {
            // With nothing loaded, the activity's current title is kept; TextUtils.isEmpty treats
            // both null and "" as missing, so a deposit with title "" and label "Pension" yields
            // "Pension".
            requireActivity().title as String?
        } else if (TextUtils.isEmpty(currentDeposit!!.title)) {
            currentDeposit!!.label
        } else {
            currentDeposit!!.title
        }

    override fun isLoaded(): Boolean = currentDeposit != null

    override fun getTaskProvider(): TaskProvider<String?, DepositContentContainer> {
        return object : TaskProvider<String?, DepositContentContainer>() {
            override fun loadData(listener: AbstractResponseListener<DepositContentContainer>): AbstractAsync.AsyncTaskWrapper<String?, DepositContentContainer> {
                return getDepositContent(listener, arguments!!.getSerializable(DATA_DEPOSIT_ENTITY_KEY) as EntityKey?)
            }

            override fun dataLoaded(result: DepositContentContainer?) {
                // When the result is null or the fragment is detached, the current deposit is
                // kept, but setupView still runs, so an unloaded fragment shows the empty label.
                if (result != null && activity != null) {
                    currentDeposit = result
                    activity!!.title = title
                }
                setupView()
            }
        }
    }

    protected abstract fun getDepositContent(listener: AbstractResponseListener<DepositContentContainer>, depositEntityKey: EntityKey?): AbstractAsync.AsyncTaskWrapper<String?, DepositContentContainer>
    protected abstract fun getConvertView(convertView: View?, parent: ViewGroup?, depositContentItems: DepositContent): View?

    private inner class DepositContentAdapter : BaseAdapter() {
        // The host receives this same list on a row tap.
        var depositListItems: ArrayList<DepositContent>? = null
            private set

        fun setDepositDetails(depositListItems: ArrayList<DepositContent>?) {
            this.depositListItems = depositListItems
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            // With no list the count is 0, which makes the ListView show its empty view.
            return if (depositListItems == null) 0 else depositListItems!!.size
        }

        override fun getItem(position: Int): DepositContent {
            return depositListItems!![position]
        }

        override fun getItemId(position: Int): Long {
            // Ids are just positions; rows have no stable identity.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            // Row views come from the subclass, which may reuse convertView.
            return getConvertView(convertView, parent, getItem(position))
        }
    }

    /**
     * currentDepositLoaded, called on the listener above, is not declared here, so it comes from
     * DepositContentListCallback.
     */
    interface Callback : DepositContentListCallback {
        fun onDespositContentSelected(startPosition: Int, depositListItem: ArrayList<DepositContent>?)
    }
}
