/*
 * Collects one piece of text in a fragment whose initial text, hint, length limit, line mode and
 * request id come from the arguments written by newInstance. onAttach takes the host activity as
 * both the result Callback and the navigation listener. onActivityCreated then reads the arguments
 * and wires the edit box, the buttons and the keyboard. Each edit is written back into the
 * arguments. In single-line mode each edit is also echoed to the status line and reported through
 * onTextSet, while the primary button reports the text in either mode.
 */
package dk.daldelia.android.transfer

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.wizard.NavigationButtonHandling
import dk.daldelia.android.wizard.OnNavigationListener

public class QuickTransferText : AbstractTaskFragment() {
    /**
     * Set in onActivityCreated and null before that, which is why closeKeyboard,
     * setUserVisibleHint and setMenuVisibility test it.
     */
    private var editText: EditText? = null
    /**
     * When true, every edit is reported through the callback at once instead of only when the
     * primary button is pressed.
     */
    private var mIsSingleLine = false
    private var mListener: QuickTransferText.Callback? = null
    /**
     * The host activity must implement both Callback and OnNavigationListener; a host lacking
     * either makes the cast throw ClassCastException.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mListener = activity as QuickTransferText.Callback?
        this.navigationListener = activity as OnNavigationListener?
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.transfer_text_fragment, container, false)
    }

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.editText = this.requireView().findViewById(R.id.text) as EditText
        // This default is used only when there are no arguments: then no LengthFilter is
        // installed, but existing text is still cut to 100 characters below.
        var maxLength = 100
        if (this.arguments != null) {
            editText!!.setText(this.requireArguments().getString(DATA_TEXT))
            this.statusText.setText(this.requireArguments().getString(DATA_HINT))
            mIsSingleLine = this.requireArguments().getBoolean(DATA_SINGLE_LINE)
            maxLength = this.requireArguments().getInt(DATA_MAX_LENGTH)
            setMaxLength(maxLength)
        }
        editText!!.isSingleLine = mIsSingleLine
        editText!!.setSelection(editText!!.length())
        // Text longer than the limit is cut to its first maxLength characters; e.g. 120 characters
        // with a limit of 40 keep characters 0 to 39.
        if (maxLength < editText!!.length()) {
            editText!!.setText(editText!!.getText().subSequence(0, maxLength))
        }
        primaryButton.setText(R.string.app_next_action)
        secondaryButton.visibility = View.GONE
        editText!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Storing the edit back under DATA_TEXT means a later read of the arguments, such
                // as onActivityCreated after recreation, starts from the edited text.
                this@QuickTransferText.arguments!!.putString(DATA_TEXT, s.toString())
                this@QuickTransferText.primaryButton.isEnabled = this@QuickTransferText.isValid
                textChanged()
            }
        })
        editText!!.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                closeKeyboard()
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            false
        }
        primaryButton.setOnClickListener { v: View? ->
            closeKeyboard()
            mListener!!.onTextSet(editText!!.text.toString(),
                    requireArguments().getString(DATA_REQUEST_ID))
        }
        secondaryButton.setOnClickListener { v: View? -> closeKeyboard() }
        initializeNavigation()
        // Removes the selected text, or the character before the cursor when nothing is selected
        deleteButton.setOnClickListener { v: View? ->
            var selectionStart = editText!!.selectionStart
            val selectionEnd = editText!!.selectionEnd
            // With no selection, the range is widened one character to the left. For example,
            // "abcd" with the cursor at 2 becomes "acd" with the cursor at 1, while selection 1..3
            // gives "ad". At position 0 with no selection, nothing is removed.
            if (selectionStart == selectionEnd && selectionStart != 0) {
                selectionStart--
            }
            val value = editText!!.text.toString()
            val newValue = value.substring(0, selectionStart) + value.substring(selectionEnd)
            editText!!.setText(newValue)
            editText!!.setSelection(selectionStart)
        }
        deleteButton.setOnLongClickListener { view ->
            editText!!.setText("")
            // Returning true consumes the long press, so the click handler does not also run.
            true
        }
        editText!!.requestFocus()
        val inputMethodManager = editText!!.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    /**
     * Only single-line mode reacts. The status line shows the current text, or the hint again when
     * the text is empty, and the listener gets the text with the request id on every change.
     */
    private fun textChanged() {
        if (mIsSingleLine) {
            val text = editText!!.text.toString()
            if (text.isEmpty()) {
                resetStatusText()
            } else {
                statusText.text = text
            }
            mListener!!.onTextSet(text,
                    requireArguments().getString(DATA_REQUEST_ID))
        }
    }

    private fun resetStatusText() {
        val hint = if (arguments != null) requireArguments().getString(DATA_HINT) else ""
        statusText.text = hint?:""
    }

    public override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The keyboard is forced up only once editText exists and is enabled; hiding the fragment
        // always closes it.
        if (isVisibleToUser && editText != null && editText!!.isEnabled && showKeyboard()) {
            val inputMethodManager = editText!!.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
        } else if (!isVisibleToUser) {
            closeKeyboard()
        }
    }

    private fun closeKeyboard() {
        if (editText != null) {
            val inputMethodManager = editText!!.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(editText!!.windowToken, 0)
        }
    }

    private fun setMaxLength(textMaxLength: Int) {
        val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(textMaxLength))
        editText!!.filters = filters
    }

    /**
     * Always true, so the primary button stays enabled after every edit.
     */
    private val isValid: Boolean
        private get() = true

    val title: Int
        get() = R.string.transfer_message_title

    /**
     * These getters look the view up on every access and require view to be non-null, so they work
     * only while the fragment's view exists.
     */
    private val statusText: TextView
        private get() = view!!.findViewById(R.id.statusText) as TextView

    private val primaryButton: TextView
        private get() = view!!.findViewById(R.id.primary) as TextView

    private val secondaryButton: TextView
        private get() = view!!.findViewById(R.id.secondary) as TextView

    private val deleteButton: View
        private get() = view!!.findViewById(R.id.delete)

    protected fun showKeyboard(): Boolean {
        return true
    }

    protected var navigationListener: OnNavigationListener? = null
    protected fun initializeNavigation() {
        NavigationButtonHandling.newWizardStyle(view, this, navigationListener)
    }

    public override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        // Menu visibility can change before editText is set, so nothing happens until both the
        // field and the activity exist.
        if (editText != null && activity != null) {
            if (visible) {
                editText!!.requestFocus()
            } else {
                closeKeyboard()
            }
        }
    }

    public interface Callback {
        fun onTextSet(text: String?, requestId: String?)
    }

    companion object {
        /**
         * Keys are prefixed with the class name; newInstance writes them, and onActivityCreated,
         * textChanged and the click handlers read them back.
         */
        private val DATA_TEXT = QuickTransferText::class.java.name + "DATA_TEXT"
        private val DATA_HINT = QuickTransferText::class.java.name + "DATA_HINT"
        private val DATA_MAX_LENGTH = QuickTransferText::class.java.name + "DATA_MAX_LENGTH"
        private val DATA_SINGLE_LINE = QuickTransferText::class.java.name + "DATA_SINGLE_LINE"
        private val DATA_REQUEST_ID = QuickTransferText::class.java.name + "DATA_REQUEST_ID"
        fun newInstance(text: String?, hint: String?, maxLength: Int, singleLine: Boolean,
                        requestId: String?): QuickTransferText {
            val instance = QuickTransferText()
            val args = Bundle()
            args.putString(DATA_TEXT, text)
            args.putString(DATA_HINT, hint)
            args.putInt(DATA_MAX_LENGTH, maxLength)
            args.putBoolean(DATA_SINGLE_LINE, singleLine)
            args.putString(DATA_REQUEST_ID, requestId)
            instance.arguments = args
            return instance
        }
    }
}
