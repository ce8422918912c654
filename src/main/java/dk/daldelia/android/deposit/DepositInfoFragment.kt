/*
 * Displays a deposit's total market value in the header and its label and value pairs in a list.
 * Both come from the container that newInstance stores in the arguments. The adapter is a field on
 * the fragment instance. When onActivityCreated runs again on that instance, it reuses the already
 * filled adapter instead of building a new one.
 */
package dk.daldelia.android.deposit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.HeaderTwoLine
import dk.daldelia.android.deposit.model.DepositContentContainer
import dk.daldelia.android.ui.LabelValueAdapter

/**
 * General Information fragment for deposit.
 */
class DepositInfoFragment : AbstractTaskFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.deposit_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast requires a non-null container under DATA_DEPOSIT.
        val depositContentContainer = arguments!!.getSerializable(DATA_DEPOSIT) as DepositContentContainer
        (view!!.findViewById<View>(R.id.custody_details_header) as HeaderTwoLine).setTextSecond(
            bankConfiguration.formatAmount(
                depositContentContainer.totalMarketValue,
                false
            )
        )
        // The adapter is built once per instance. Later calls only attach it to the newly inflated
        // list view.
        if (mAdapter == null) {
            mAdapter = LabelValueAdapter(activity)
            mAdapter!!.setValuePairs(depositContentContainer.labelValuePairs)
        }
        val listView = view!!.findViewById<View>(R.id.listView) as ListView
        listView.adapter = mAdapter
    }

    class NameValuePair(val name: String, val value:String)

    var mAdapter: LabelValueAdapter? = null
    companion object{
        private const val DATA_DEPOSIT = "DATA_DEPOSIT"

        fun newInstance(deposit:DepositContentContainer?) :DepositInfoFragment{
           return DepositInfoFragment().apply {
                val args = Bundle()
                args.putSerializable(DATA_DEPOSIT, deposit)
                arguments = args
            }
        }
    }
}
