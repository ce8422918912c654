/*
 * Shows a wizard step that lists clearing choices loaded through the task framework, lets the user
 * tap one, and reports the pick to the host activity. The starting choice comes from saved state
 * or else the fragment arguments, and falls back to Standard when it is missing or Unknown.
 * getTaskProvider supplies the fetch, dataLoaded stores the list, redraws it and shows the info
 * label, and isLoaded is true once a list is held. The host activity must implement both Callback
 * and OnNavigationListener, since onAttach casts it to each.
 */
package dk.daldelia.android.transfer

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.TaskManagerFragment
import dk.daldelia.android.TaskProvider
import dk.daldelia.android.sharedpayment.TransferService
import dk.daldelia.android.sharedpayment.model.ClearingChoice
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.IResponseListener
import dk.daldelia.android.wizard.NavigationButtonHandling
import dk.daldelia.android.wizard.OnNavigationListener
import java.io.Serializable

/**
 * Wizard step where the user picks which clearing network to use.
 */
class ClearingQuestionWizardFragment : TaskManagerFragment<Void?, Array<ClearingChoice>?>() {

    /**
     * Set in onAttach from the activity; onClearingSet is called on every list tap.
     */
    private var callback: Callback? = null
    private var navigationListener: OnNavigationListener? = null

    /**
     * Current selection; the adapter checks the radio button of whichever row equals it.
     */
    private var clearingChoice: ClearingChoice? = null

    private var adapter: ClearingAdapter? = null

    /**
     * Null until loaded or restored; the adapter shows zero rows while null, and isLoaded checks
     * it.
     */
    private var clearingChoiceList: Array<ClearingChoice>? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws ClassCastException if the host activity does not implement Callback.
        callback = activity as Callback
        navigationListener = activity as OnNavigationListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.clearing_question_wizard_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (adapter == null) {
            adapter = ClearingAdapter()
        }
        if (clearingChoice == null) {
            // Saved state wins over arguments, so a pick made before recreation survives instead
            // of reverting to the value given to newInstance.
            clearingChoice = getSerializable(DATA_CLEARING_CHOICE, if (savedInstanceState == null) arguments else savedInstanceState) as ClearingChoice?
        }
        // For example, newInstance(null) and newInstance(Unknown) both start with Standard
        // selected.
        if (clearingChoice == null || clearingChoice == ClearingChoice.Unknown) {
            clearingChoice = ClearingChoice.Standard
        }
        // Only restored from saved state; on first creation the list arrives through dataLoaded.
        if (clearingChoiceList == null && savedInstanceState != null) {
            clearingChoiceList = getSerializable(DATA_CLEARING_CHOICE_LIST, savedInstanceState) as Array<ClearingChoice>?
        }
        // The label stays hidden until a list exists, either restored here or delivered in
        // dataLoaded.
        if (clearingChoiceList != null) {
            findViewById<View>(R.id.clearing_question_text_label).setVisibility(View.VISIBLE)
        }

        (findViewById(R.id.listView) as ListView).adapter = adapter
        val listView = findViewById(R.id.listView) as ListView
        // Stores the tapped choice, shows its info text, notifies the host, and redraws so the
        // checked radio button moves to that row.
        listView.setOnItemClickListener { parent, view, position, id ->
            clearingChoice = adapter!!.getItem(position)
            (findViewById(R.id.clearing_question_text_label) as TextView).setText(clearingChoice!!.infoId)
            callback!!.onClearingSet(clearingChoice)
            adapter!!.notifyDataSetChanged()
        }
        if (clearingChoice != null) {
            val textView = findViewById(R.id.clearing_question_text_label) as TextView
            textView.setText(clearingChoice!!.infoId)
        }
        NavigationButtonHandling.newFormStyle(view, this, navigationListener)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(DATA_CLEARING_CHOICE, clearingChoice)
        // Saving the list lets onActivityCreated restore it after recreation, so isLoaded is
        // already true.
        outState.putSerializable(DATA_CLEARING_CHOICE_LIST, clearingChoiceList as Serializable?)
    }

    override fun getTaskProvider(): TaskProvider<Void?, Array<ClearingChoice>?>? {
        return object : TaskProvider<Void?, Array<ClearingChoice>?>() {
            override fun loadData(listener: AbstractResponseListener<Array<ClearingChoice>?>): AbstractAsync.AsyncTaskWrapper<Void?, Array<ClearingChoice>?>? {

                return TransferService.getClearingChoice(listener)
            }

            /**
             * Runs with the fetched result; notifying the adapter makes getCount pick up the new
             * array size.
             */
            override fun dataLoaded(result: Array<ClearingChoice>?) {
                clearingChoiceList = result
                adapter!!.notifyDataSetChanged()
                findViewById<View>(R.id.clearing_question_text_label).setVisibility(View.VISIBLE)
            }
        }
    }

    override fun isLoaded(): Boolean {
        return clearingChoiceList != null
    }

    /**
     * Selects the first loaded choice, redraws and returns it; with no list loaded the current
     * choice is returned unchanged.
     */
    fun resetClearingChoice(): ClearingChoice? {
        if (clearingChoiceList != null) {
            clearingChoice = clearingChoiceList!![0]
        }
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
        return clearingChoice
    }

    interface Callback {
        fun onClearingSet(type: ClearingChoice?)
    }

    /**
     * Reads the fragment's list and selection directly, so changes to either show after
     * notifyDataSetChanged.
     */
    private inner class ClearingAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return if (clearingChoiceList == null) 0 else clearingChoiceList!!.size
        }

        override fun getItem(position: Int): ClearingChoice? {
            // ListView asks only for positions below getCount, which is zero while the list is
            // null.
            return clearingChoiceList!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is given and inflates a new one otherwise.
            val v = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.wizard_select_item, parent, false)
            val view = v.findViewById<TextView>(android.R.id.text1)
            // Uses resource id 0 when the item is null.
            view.setText(getItem(position)?.titleId ?: 0)
            val button = v.findViewById<RadioButton>(R.id.selected)
            // Compares with equals, so only rows equal to clearingChoice are checked.
            button.isChecked = clearingChoice == getItem(position)

            return v
        }
    }

    companion object {
        /**
         * The class-name prefix keeps these keys apart from other entries in the same bundle.
         */
        private val DATA_CLEARING_CHOICE = ClearingQuestionWizardFragment::class.java.name + ".DATA_CLEARING_CHOICE"
        private val DATA_CLEARING_CHOICE_LIST = ClearingQuestionWizardFragment::class.java.name + ".DATA_CLEARING_CHOICE_LIST"

        /**
         * Create a transfer clearing question fragment
         * @param type the selected clearing choice type
         * @return created instance
         */
        fun newInstance(type: ClearingChoice?): ClearingQuestionWizardFragment {
            // The choice goes into arguments; onActivityCreated reads it from there when there is
            // no saved state.
            val fragment = ClearingQuestionWizardFragment()
            val arguments = Bundle()
            fragment.arguments = arguments
            fragment.requireArguments().putSerializable(DATA_CLEARING_CHOICE, type)
            return fragment
        }
    }
}
