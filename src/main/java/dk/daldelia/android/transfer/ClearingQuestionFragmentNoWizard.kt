/*
 * Form step that lets the user pick a clearing choice from a list loaded through TransferService,
 * starting from the choice given in the arguments or the saved state. A missing or Unknown choice
 * defaults to Standard. The adapter reads clearingChoiceList and clearingChoice directly, so
 * changing either and calling notifyDataSetChanged redraws the titles and radio buttons. The
 * primary button passes the current choice to the host's Callback, and the secondary button is
 * hidden. Both fields are written in onSaveInstanceState and read back in onActivityCreated, and a
 * new load starts on each onActivityCreated unless one is already running.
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
import dk.daldelia.android.sharedpayment.TransferService
import dk.daldelia.android.sharedpayment.form.AbstractFormInputFragment
import dk.daldelia.android.sharedpayment.model.ClearingChoice

class ClearingQuestionFragmentNoWizard : AbstractFormInputFragment() {
    /**
     * Assigned in onAttach by casting the activity, so the host must implement Callback.
     */
    private var callback: Callback? = null

    interface Callback : AbstractFormInputFragment.Callback {
        fun onClearingSet(type: ClearingChoice?)
    }

    internal var adapter: ClearingAdapter? = null
    private var listView: ListView? = null
    /**
     * After onActivityCreated this is never null or Unknown until a row click replaces it with the
     * adapter's item.
     */
    private var clearingChoice: ClearingChoice? = null
    /**
     * Stays null until the service returns or saved state restores it, and the adapter reports
     * zero rows while it is null.
     */
    internal var clearingChoiceList: Array<ClearingChoice>? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        callback = activity as Callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.clearing_question_fragment_no_wizard, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (adapter == null) {
            adapter = ClearingAdapter()
        }

        if (clearingChoice == null) {
            // Prefers saved state over arguments. It is skipped when a value is already held, so a
            // kept instance keeps the user's pick.
            clearingChoice = getSerializable(DATA_CLEARING_CHOICE, if (savedInstanceState == null) arguments else savedInstanceState) as ClearingChoice?
        }

        if ((clearingChoice == null) || (clearingChoice === ClearingChoice.Unknown)) {
            clearingChoice = ClearingChoice.Standard
        }

        // Only saved state can supply the list, because newInstance never stores one in the
        // arguments.
        if (clearingChoiceList == null && savedInstanceState != null) {
            clearingChoiceList = getSerializable(DATA_CLEARING_CHOICE_LIST, savedInstanceState) as Array<ClearingChoice>?
        }
        // The help label is shown only once a list exists. Its text is set below either way.
        if (clearingChoiceList != null)
            findViewById<View>(R.id.clearing_question_text_label).visibility = View.VISIBLE

        listView = findViewById(R.id.listView) as ListView
        listView!!.adapter = adapter
        listView!!.setOnItemClickListener { _, _, position, _ ->
            clearingChoice = adapter!!.getItem(position)
            (findViewById(R.id.clearing_question_text_label) as TextView).setText(clearingChoice!!.infoId)
            adapter!!.notifyDataSetChanged()
        }

        // The defaulting above makes this always true, so the help text always matches the
        // preselected choice.
        if (clearingChoice != null) {
            (findViewById(R.id.clearing_question_text_label) as TextView).setText(clearingChoice!!.infoId)
        }

        primaryButton.setOnClickListener { callback!!.onClearingSet(clearingChoice) }
        secondaryButton.visibility = View.GONE

        // Runs even after a restored list and replaces it when the result arrives.
        loadClearingChoices()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(DATA_CLEARING_CHOICE, clearingChoice)
        // Arrays of serializable enums serialize as a whole, so the list survives recreation
        // without a reload.
        outState.putSerializable(DATA_CLEARING_CHOICE_LIST, clearingChoiceList as java.io.Serializable?)
    }

    override fun getTitle(): Int = R.string.transfer_clearing_label

    private fun loadClearingChoices() {
        // Guards against starting a second request while one is in progress. The base class's
        // running() and stopped() set the flag.
        if (isRunning) {
            return
        }

        running()
        TransferService.getClearingChoice(object : AbstractResponseListener<Array<ClearingChoice>>(this) {
            // The adapter reads the new list on notifyDataSetChanged, and the help label becomes
            // visible now that rows exist.
            override fun success(result: Array<ClearingChoice>) {
                clearingChoiceList = result
                adapter!!.notifyDataSetChanged()
                findViewById<View>(R.id.clearing_question_text_label).visibility = View.VISIBLE

            }

            // Clears the running flag so a later onActivityCreated can load again.
            override fun done() {
                stopped()
                hideProgressIndicator()
            }
        })
    }

    /**
     * Looked up on each access, so this is only usable while the view exists.
     */
    private val primaryButton: TextView
        get() = view!!.findViewById<View>(dk.daldelia.android.sharedpayment.R.id.primary) as TextView

    private val secondaryButton: TextView
        get() = view!!.findViewById<View>(dk.daldelia.android.sharedpayment.R.id.secondary) as TextView

    inner class ClearingAdapter : BaseAdapter() {

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return if (clearingChoiceList == null)
                0
            else
                clearingChoiceList!!.size
        }

        override fun getItem(position: Int): ClearingChoice? {
            return if (clearingChoiceList == null)
                null
            else
                clearingChoiceList!![position]
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.wizard_select_item, parent, false)
            // A null item shows resource 0.
            v.findViewById<TextView>(android.R.id.text1).setText(getItem(position)?.titleId ?: 0)
            // Checks the row whose item equals the current choice, so only the matching row is
            // checked.
            v.findViewById<RadioButton>(R.id.selected).isChecked = clearingChoice == getItem(position)

            return v
        }
    }

    companion object {
        private val DATA_CLEARING_CHOICE = ClearingQuestionFragmentNoWizard::class.java.name + ".DATA_CLEARING_CHOICE"
        private val DATA_CLEARING_CHOICE_LIST = ClearingQuestionFragmentNoWizard::class.java.name + ".DATA_CLEARING_CHOICE_LIST"
        /**
         * Only the initial choice goes into the arguments. The list is always fetched.
         */
        fun newInstance(type: ClearingChoice?): ClearingQuestionFragmentNoWizard {
            val wizard = ClearingQuestionFragmentNoWizard()
            wizard.arguments = Bundle()
            wizard.requireArguments().putSerializable(DATA_CLEARING_CHOICE, type)
            return wizard
        }
    }
}
