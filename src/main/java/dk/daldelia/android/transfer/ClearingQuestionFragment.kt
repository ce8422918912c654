/*
 * Shows a list of clearing options picked by the exception type passed in the arguments, lets the
 * user select one row, shows that option's help text and, on OK, reports the matching
 * ClearingChoice to the host activity. newInstance stores the type, onActivityCreated builds the
 * adapter from getSpinnerItems, row clicks update selectedIndex, and the adapter redraws the radio
 * buttons from that index. OK maps the selected title string back to a ClearingChoice by comparing
 * it case-insensitively with the same string resources. retainInstance keeps the adapter and
 * selection across configuration changes, so the host activity must implement Callback again after
 * each attach.
 */
package dk.daldelia.android.transfer

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType
import dk.daldelia.android.sharedpayment.model.ClearingChoice

class ClearingQuestionFragment : Fragment() {
    /**
     * Set in onAttach by casting the host activity, so a host that does not implement Callback
     * throws ClassCastException there.
     */
    private var callback: Callback? = null

    private var adapter: ClearingAdapter? = null
    /**
     * -1 means no row is selected, and the OK button does nothing until a row is clicked. Because
     * the instance is retained, the value survives view recreation.
     */
    private var selectedIndex = -1

    interface Callback {
        fun ClearingSet(type: ClearingChoice)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        callback = activity as Callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.clearing_question_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Keeping the instance is why the adapter is only built when null: a retained adapter and
        // selectedIndex are reused on the next onActivityCreated.
        retainInstance = true

        if (adapter == null)
        {
            // The list content depends only on the exception type stored by newInstance.
            val spinnerItems = getSpinnerItems(requireArguments().getSerializable(DATA_STATUS) as SharedPaymentExceptionType?)
            adapter = ClearingAdapter(activity, R.layout.wizard_select_item, spinnerItems)
        }

        val listView: ListView = requireView().findViewById(R.id.clearing_question_listview)
        listView.adapter = adapter

        // Stores the position, shows the help text for that title, then refreshes the list so
        // getView moves the radio check to the new row.
        listView.setOnItemClickListener { _, _, position, _ ->
            selectedIndex = position
            requireView().findViewById<TextView>(R.id.clearing_question_text_label).text = getHelpText(adapter!!.getItem(selectedIndex))
            requireView().findViewById<TextView>(R.id.clearing_question_text_label).visibility = View.VISIBLE
            adapter!!.notifyDataSetChanged()
        }

        // Restores the help label when the view is rebuilt with a retained selection.
        if (selectedIndex != -1) {
            requireView().findViewById<TextView>(R.id.clearing_question_text_label).text = getHelpText(adapter!!.getItem(selectedIndex))
            requireView().findViewById<TextView>(R.id.clearing_question_text_label).visibility = View.VISIBLE
        }

        // The selection is only reported on OK, not on row click.
        requireView().findViewById<View>(R.id.clearing_question_ok_button).setOnClickListener{
            if (selectedIndex != -1) {
                handleSelectedClearing(selectedIndex)
            }
        }
    }

    /**
     * Array order defines row positions. For example, CHOOSE_CLEARING_STANDARD_STRAKS gives
     * [standard, straks], so position 1 maps to Express in handleSelectedClearing. A null type or
     * any other type yields null.
     */
    private fun getSpinnerItems(apiExceptionType: SharedPaymentExceptionType?): Array<String?>?
    {
        if (apiExceptionType == null)
        {
            return null
        }

        var spinnerItems: Array<String?>? = null

        when (apiExceptionType) {
            SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS -> spinnerItems = arrayOf(
                resources.getString(R.string.transfer_dayclearing_standard_title),
                resources.getString(R.string.transfer_dayclearing_day_title),
                resources.getString(R.string.transfer_straksclearing_title))
            SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_INTRADAY -> spinnerItems = arrayOf(
                resources.getString(R.string.transfer_dayclearing_standard_title),
                resources.getString(R.string.transfer_dayclearing_day_title))
            SharedPaymentExceptionType.CHOOSE_CLEARING_STANDARD_STRAKS -> spinnerItems = arrayOf(
                resources.getString(R.string.transfer_dayclearing_standard_title),
                resources.getString(R.string.transfer_straksclearing_title))
            else -> {
            }
        }
        return spinnerItems
    }

    /**
     * The choice is found by title text, so these resources must match those in getSpinnerItems.
     * If no title matches, no callback is made.
     */
    fun handleSelectedClearing(selected: Int)
    {
        if (adapter!!.getItem(selected).equals(resources.getString(R.string.transfer_dayclearing_standard_title), true)) {
            callback!!.ClearingSet(ClearingChoice.Standard)
        } else if (adapter!!.getItem(selected).equals(resources.getString(R.string.transfer_dayclearing_day_title), true)) {
            callback!!.ClearingSet(ClearingChoice.Intraday)
        } else if (adapter!!.getItem(selected).equals(resources.getString(R.string.transfer_straksclearing_title), true)) {
            callback!!.ClearingSet(ClearingChoice.Express)
        }
    }

    /**
     * Unmatched or null titles give an empty help text.
     */
    private fun getHelpText(type: String?): String {
        return when {
            type.equals(resources.getString(R.string.transfer_dayclearing_standard_title), true) -> {
                resources.getString(R.string.transfer_dayclearing_standardInfo_label)
            }
            type.equals(resources.getString(R.string.transfer_dayclearing_day_title), true) -> {
                resources.getString(R.string.transfer_dayclearing_dayInfo_label)
            }
            type.equals(resources.getString(R.string.transfer_straksclearing_title), true) -> {
                resources.getString(R.string.transfer_straksclearing_info_label)
            }
            else -> {
                ""
            }
        }
    }

    private inner class ClearingAdapter(context: Context?, textViewResourceId: Int, objects: Array<String?>?) : ArrayAdapter<String?>(context!!, textViewResourceId, objects!!) {
        override fun getView(position: Int, v: View?, parent: ViewGroup): View {

            // Reuses the recycled row when one is passed in and inflates a new one otherwise.
            val view = v ?: activity!!.layoutInflater.inflate(R.layout.wizard_select_item, parent, false)

            //The item text
            view.findViewById<TextView>(android.R.id.text1).text = getItem(position)

            //The selected status. This is the R.id.selected of the view returned by R.layout.wizard_select_item
            view.findViewById<RadioButton>(R.id.selected).isChecked = selectedIndex == position

            return view
        }
    }

    companion object {
        /**
         * The key is prefixed with the class name to keep it distinct in the Bundle.
         */
        private val DATA_STATUS = ClearingQuestionFragment::class.java.name + ".DATA_STATUS"
        fun newInstance(status: SharedPaymentExceptionType?): ClearingQuestionFragment {
            val fragment = ClearingQuestionFragment()
            fragment.arguments = Bundle()
            fragment.requireArguments().putSerializable(DATA_STATUS, status)
            return fragment
        }
    }
}
