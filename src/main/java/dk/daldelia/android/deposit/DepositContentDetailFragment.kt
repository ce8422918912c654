/*
 * Shows the single holding passed in its arguments. newInstance stores the holding, the
 * depositContent getter reads it back, and onViewCreated puts the formatted market value in a
 * two-line header and the holding's label/value pairs in a list.
 */
package dk.daldelia.android.deposit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import dk.daldelia.android.HeaderTwoLine
import dk.daldelia.android.deposit.model.DepositContent
import dk.daldelia.android.ui.LabelValueAdapter

/**
 * One holding: its market value in the header and its details as label/value rows.
 */
class DepositContentDetailFragment : AbstractDepositContentDetailFragment() {
    /**
     * Read from the arguments on every access, so the value survives recreation; requireArguments
     * throws when no arguments were set.
     */
    private val depositContent: DepositContent
        get() = requireArguments().getSerializable(DATA_DEPOSIT_CONTENT) as DepositContent

    override fun getTitle(): String = depositContent.label

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.deposit_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val details = depositContent.depositDetailsModel
        (view.findViewById<View>(R.id.custody_details_header) as HeaderTwoLine).setTextSecond(
            bankConfiguration.formatAmount(details.marketValue, false))
        val adapter = LabelValueAdapter(activity)
        // Rows appear in the order labelValuePairs gives them.
        adapter.setValuePairs(details.labelValuePairs)
        (view.findViewById<View>(R.id.listView) as ListView).adapter = adapter
    }

    companion object {
        private const val DATA_DEPOSIT_CONTENT = "DATA_DEPOSIT_CONTENT"

        fun newInstance(depositContent: DepositContent): DepositContentDetailFragment {
            return DepositContentDetailFragment().apply {
                arguments = Bundle().apply { putSerializable(DATA_DEPOSIT_CONTENT, depositContent) }
            }
        }
    }
}
