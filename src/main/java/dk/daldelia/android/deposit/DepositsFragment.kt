/*
 * Shows a list of deposits in a ListView, taking them first from saved state, then from the
 * fragment arguments, and only otherwise fetching them from DepositService. onActivityCreated
 * picks the source, loadDeposits runs the request under the base class's running flag and progress
 * indicator, and onDepositsLoaded switches between an empty label and the list backed by a lazily
 * built adapter. A row tap hands the adapter's list and the tapped position to the hosting
 * activity, which must implement Callback. mDeposits is written back to saved state so a recreated
 * fragment can skip the network call.
 */
package dk.daldelia.android.deposit

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.ViewHolder
import dk.daldelia.android.deposit.model.DepositListItem
import dk.daldelia.android.deposit.model.DepositsResponse
import dk.daldelia.android.deposit.service.DepositService
import dk.daldelia.android.AbstractResponseListener

/**
 * Displays a custody list.
 * <p>
 * Displays a progress indicator while loading custodies.
 */

class DepositsFragment : AbstractTaskFragment() {

    private var depositsAdapter: DepositsAdapter? = null
    private var listener: Callback? = null
    private var listView: ListView? = null
    internal var mDeposits: ArrayList<DepositListItem>? = null

    interface Callback {
        fun onDepositSelected(deposits: ArrayList<DepositListItem>?, selectedDepositIndex: Int)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The cast throws ClassCastException if the activity does not implement Callback; the
        // stored reference is what row taps report to.
        listener = activity as Callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.deposits_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null) {
            // Saved state is read before the arguments, so a restored fragment keeps the list it
            // last held rather than the one it was created with.
            mDeposits = savedInstanceState.getSerializable(DATA_DEPOSITLIST) as ArrayList<DepositListItem>?
        }
        listView = requireView().findViewById(R.id.deposits_list)
        // The position indexes the adapter's list, which is the list passed along with it.
        listView!!.setOnItemClickListener { _, _, i, _ ->
            listener!!.onDepositSelected(depositsAdapter!!.deposits, i)
        }

        if (mDeposits == null) {
            // newInstance() leaves arguments null and newInstance(null) stores a null list; both
            // fall through to loadDeposits.
            if (arguments != null && requireArguments().getSerializable(DATA_DEPOSITLIST) != null) {
                mDeposits = requireArguments().getSerializable(DATA_DEPOSITLIST) as ArrayList<DepositListItem>?

            }
        }

        if (mDeposits != null) {
            onDepositsLoaded()

        } else {
            loadDeposits()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(DATA_DEPOSITLIST, mDeposits)
    }

    private fun loadDeposits() {
        // Skips starting a second request while the base class reports one in progress.
        if (isRunning) return

        runAndShowProgressIndicator()
        DepositService.getDeposits(object : AbstractResponseListener<DepositsResponse>(this) {
            override fun success(result: DepositsResponse?) {
                if (result != null) {
                    // A null result leaves mDeposits unchanged; if it is still null,
                    // onDepositsLoaded shows the list with an adapter reporting zero rows and
                    // hides the empty label.
                    mDeposits = ArrayList(listOf(*result.depositlist))
                }
                onDepositsLoaded()
            }

            override fun done() {
                super.done()
                // Hides the indicator and calls stopped() so that isRunning no longer blocks a
                // later loadDeposits.
                hideProgressIndicator()
                stopped()
            }
        })
    }

    internal fun onDepositsLoaded() {
        val list = findViewById(R.id.deposits_list) as ListView
        val emptyView = requireView().findViewById<TextView>(android.R.id.empty)

        if (null != mDeposits) {
            // Only a non-null, empty list shows the no-custodies label; a null list falls through
            // to the list branch.
            if (mDeposits!!.size < 1) {
                emptyView.setText(R.string.custody_noCustodies_label)
                emptyView.visibility = View.VISIBLE
                list.visibility = View.GONE
                return
            }
        }

        emptyView.visibility = View.GONE
        list.visibility = View.VISIBLE

        // The adapter is built once and keeps the list reference it was given; later calls only
        // reattach it.
        if (depositsAdapter == null) {
            depositsAdapter = DepositsAdapter(mDeposits)
        }
        listView!!.adapter = depositsAdapter
    }

    override fun onResume() {
        super.onResume()
        // When the fragment resumes while a request is still running, the progress indicator is
        // shown again.
        if (isRunning) showProgressIndicator()
    }

    companion object {
        /**
         * One key, prefixed with the class name, serves both the arguments bundle and the saved
         * instance state.
         */
        private val DATA_DEPOSITLIST = DepositsFragment::class.java.name + "DATA_DEPOSITLIST"

        fun newInstance(depositList: ArrayList<DepositListItem>?): DepositsFragment {
            val dF = DepositsFragment()

            val args = Bundle()
            args.putSerializable(DATA_DEPOSITLIST, depositList)

            dF.arguments = args

            return dF
        }

        fun newInstance(): DepositsFragment {
            return DepositsFragment()
        }
    }

    /*
    * Private class to encapsulate a single column list
    */
    private inner class DepositsAdapter(val deposits: ArrayList<DepositListItem>?) : BaseAdapter() {

        override fun getCount(): Int {
            // A null list counts as zero rows.
            return deposits?.size ?: 0
        }

        override fun getItem(position: Int): DepositListItem {
            return deposits!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is given; ViewHolder.get looks up the child views
            // inside that row.
            val row = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.deposits_item, parent, false)
            val label: TextView = ViewHolder.get(row, R.id.deposit_name)
            label.text = deposits!![position].label
            val number: TextView = ViewHolder.get(row, R.id.deposit_numberValue)
            number.text = deposits[position].secondaryLabel

            return row
        }
    }
}
