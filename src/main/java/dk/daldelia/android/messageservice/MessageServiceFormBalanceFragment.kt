/*
 * Drives a form that edits one balance notification subscription, held in the inherited
 * subscription object: the user picks one of three balance event types, an account, and either a
 * frequency (plain balance) or an amount (above or below). setupInputFields finds the views, wires
 * their listeners and restores values from the subscription, then calls
 * adjustFieldsBasedOnAvailableActions, which enables, shows and preselects controls according to
 * which types appear in the action list. The radio group listener keeps mSelectedType and
 * subscription.eventType in step and switches between the amount and frequency rows.
 * setupInputFields must run before setupTextWatchers, hasErrors, clearErrors and save, since those
 * use its lateinit views. newInstance packs the inputs into the fragment arguments.
 */
package dk.daldelia.android.messageservice

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TableRow
import com.jaredrummler.materialspinner.MaterialSpinner
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.account.GenericEditTextWatcher
import dk.daldelia.android.account.model.AccountBase
import dk.daldelia.android.messageservice.model.Action
import dk.daldelia.android.messageservice.model.Frequency
import dk.daldelia.android.messageservice.model.FrequencyType
import dk.daldelia.android.messageservice.model.MessageServiceEventType
import dk.daldelia.android.messageservice.model.MessageServiceSubscription
import dk.daldelia.android.model.Amount
import dk.daldelia.android.ui.NumericEditText
import java.util.ArrayList

class MessageServiceFormBalanceFragment : AbstractMessageServiceFormFragment() {

    lateinit var mAccountView: EditText
    lateinit var mRadioBalanceView: RadioButton
    lateinit var mRadioBalanceGreaterThanView: RadioButton
    lateinit var mRadioBalanceLessThanView: RadioButton
    lateinit var mFrequencyRow: TableRow
    lateinit var mAmountRow: TableRow
    lateinit var mAmountView: NumericEditText
    lateinit var mRadioGroupType: RadioGroup
    lateinit var mDaySelectionSpinner: MaterialSpinner

    /**
     * Stays null until a radio button is checked; in that case save writes null to eventType and
     * leaves amount and frequency as they were.
     */
    private var mSelectedType: MessageServiceEventType? = null
    /**
     * These three flags are set only in adjustFieldsBasedOnAvailableActions; when all are false,
     * isReadOnly returns true.
     */
    private var mIsBalanceLessThanAllowed = false
    private var mIsBalanceGreaterThanAllowed = false
    private var mIsBalanceAllowed = false

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws ClassCastException if the hosting activity does not implement Callback.
        callback = activity as AbstractMessageServiceFormFragment.Callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.message_service_form_balance_fragment, container, false)
    }

    override fun getTitle(): String {
        return getString(R.string.notification_balance_title)
    }


    override fun setupInputFields() {
        mAmountRow = findViewById(R.id.balance_amount_row) as TableRow
        mFrequencyRow = findViewById(R.id.balance_frequency_row) as TableRow
        mAccountView = findViewById(R.id.balance_account) as EditText
        // Throws if subscription is null; with no account, or an account whose own name is null,
        // the field shows an empty string.
        mAccountView.setText(if (subscription!!.account != null) subscription?.account?.getOwnName() ?: "" else "")
        mAccountView.setOnClickListener {
            // Passes an empty string rather than null when no account has been chosen yet.
            callback?.onAccountFieldTouched(if (subscription?.account == null) "" else subscription?.account?.id)
        }

        setAmountLabel()

        mAmountView = findViewById(R.id.balance_amount) as NumericEditText
        if (subscription!!.amount != null) {
            setAmountText(mAmountView.id, subscription?.amount)
        }
        // Losing focus hides the cursor and the soft keyboard; the click listener below shows both
        // again, so the cursor appears only while the field is being edited.
        mAmountView.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                mAmountView.isCursorVisible = false
                inputMethodManager!!.hideSoftInputFromWindow(mAmountView.windowToken, 0) //hide keyboard
            }
        }

        mAmountView.setOnClickListener {
            mAmountView.isCursorVisible = true
            inputMethodManager!!.showSoftInput(mAmountView, InputMethodManager.SHOW_IMPLICIT)
        }

        mRadioGroupType = findViewById(R.id.type) as RadioGroup

        // Registered before any button is checked in code, so the checks made below and in
        // adjustFieldsBasedOnAvailableActions also run this listener and copy the type into
        // subscription.
        mRadioGroupType.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.type_balance -> {
                    mAmountRow.visibility = View.GONE
                    mFrequencyRow.visibility = View.VISIBLE
                    mSelectedType = MessageServiceEventType.BALANCE
                }
                R.id.type_balance_greaterthan -> {
                    // hide the cursor until the amount field is tapped
                    mAmountView.isCursorVisible = false
                    mAmountRow.visibility = View.VISIBLE
                    mFrequencyRow.visibility = View.GONE
                    mSelectedType = MessageServiceEventType.BALANCE_GRT_THAN
                }
                R.id.type_balance_lessthan -> {
                    // hide the cursor until the amount field is tapped
                    mAmountView.isCursorVisible = false
                    mAmountRow.visibility = View.VISIBLE
                    mFrequencyRow.visibility = View.GONE
                    mSelectedType = MessageServiceEventType.BALANCE_LESS_THAN
                }
            }

            // Runs for any checkedId; an id not matched above leaves mSelectedType unchanged, and
            // the previous value is written again.
            subscription!!.eventType = mSelectedType
            enableSaveButton()
            updateFeeNotice()
        }

        mRadioBalanceView = findViewById(R.id.type_balance) as RadioButton
        mRadioBalanceGreaterThanView = findViewById(R.id.type_balance_greaterthan) as RadioButton
        mRadioBalanceLessThanView = findViewById(R.id.type_balance_lessthan) as RadioButton


        mDaySelectionSpinner = findViewById(R.id.day_selection) as MaterialSpinner

        // Items are the FrequencyType values in declaration order, so a spinner index equals the
        // enum ordinal; save maps the index back the same way, e.g. index 2 becomes
        // FrequencyType.values()[2].
        mDaySelectionSpinner.setItems(FrequencyType.values().toList())
        // Use the selected value from the subscription, if any
        if (subscription?.frequency != null) {
            // Falls back to index 0 if the frequency has no id.
            mDaySelectionSpinner.setSelectedIndex(subscription?.frequency?.id?.ordinal ?: 0)
        }

        mDaySelectionSpinner.setOnItemSelectedListener { _: MaterialSpinner, _: Int, _: Long, _: Any ->
            enableSaveButton()
        }

        // Checking a button here runs the listener above, which sets mSelectedType before
        // adjustFieldsBasedOnAvailableActions reads it.
        when (subscription?.eventType) {
            MessageServiceEventType.BALANCE -> mRadioBalanceView.isChecked = true
            MessageServiceEventType.BALANCE_GRT_THAN -> mRadioBalanceGreaterThanView.isChecked = true
            MessageServiceEventType.BALANCE_LESS_THAN -> mRadioBalanceLessThanView.isChecked = true
            else -> DefaultToast.showShortToast(R.string.notification_error_invalid_type)
        }

        adjustFieldsBasedOnAvailableActions()
    }

    override fun setupTextWatchers() {
        mAccountView.addTextChangedListener(GenericEditTextWatcher(this, mAccountView))
        mAmountView.addTextChangedListener(GenericEditTextWatcher(this, mAmountView))
    }

    /**
     * Checks every rule rather than stopping at the first, so each failing field gets its error
     * text.
     */
    override fun hasErrors(): Boolean {
        var hasErrors = false
        if (subscription?.account == null) {
            mAccountView.error = resources.getString(R.string.notification_account_missing)
            hasErrors = true
        }

        // The amount is required only for the two threshold types; plain BALANCE hides the amount
        // row and skips this check.
        if ((mSelectedType == MessageServiceEventType.BALANCE_GRT_THAN || mSelectedType == MessageServiceEventType.BALANCE_LESS_THAN) && TextUtils.isEmpty(mAmountView.text)) {
            mAmountView.error = resources.getString(R.string.notification_amount_missing)
            hasErrors = true
        }

        return hasErrors
    }

    override fun clearErrors() {
        mAccountView.error = null
        mAmountView.error = null
    }

    override fun save() {

        // Fills the contact from pushContact only when the subscription has none, so an existing
        // contact is kept.
        if (subscription?.contact == null) {
            subscription?.contact = pushContact
        }

        subscription?.eventType = this.mSelectedType
        when (this.mSelectedType) {
            MessageServiceEventType.BALANCE_GRT_THAN,
            MessageServiceEventType.BALANCE_LESS_THAN -> {
                // Throws if account is null, which hasErrors reports as an error; the amount takes
                // the currency of the chosen account.
                subscription?.amount = Amount(mAmountView.longValue, 2, subscription!!.account!!.currency)
                // Each branch clears the field the other type uses, so a threshold subscription
                // holds only an amount and a BALANCE subscription only a frequency.
                subscription!!.frequency = null
            }
            MessageServiceEventType.BALANCE -> {
                subscription?.amount = null
                subscription?.frequency = Frequency(FrequencyType.values()[mDaySelectionSpinner.selectedIndex])
            }
            else -> {
            }
        }

        // Runs after the subscription has been filled from the form, so the base save sees the
        // current values.
        super.save()
    }

    /**
     * Update, validate and potentially enable save button when user has finished editing account id
     */
    fun updateAccountField(account: AccountBase) {
        subscription?.account = account

        // Uses the account's own name when it is not empty, otherwise its name.
        mAccountView.setText(if (!TextUtils.isEmpty(account.getOwnName())) account.getOwnName() else account.name)
        mAccountView.error = null
        setAmountLabel()
    }


    private fun isReadOnly(): Boolean {
        // True only when none of the three balance types is in the action list.
        return !mIsBalanceAllowed && !mIsBalanceGreaterThanAllowed && !mIsBalanceLessThanAllowed
    }

    private fun adjustFieldsBasedOnAvailableActions() {
        mIsBalanceAllowed = isTypeInActionList(MessageServiceEventType.BALANCE)
        mIsBalanceGreaterThanAllowed = isTypeInActionList(MessageServiceEventType.BALANCE_GRT_THAN)
        mIsBalanceLessThanAllowed = isTypeInActionList(MessageServiceEventType.BALANCE_LESS_THAN)


        // The account can be changed only on a new subscription; the amount and spinner follow the
        // read-only state alone.
        mAccountView.isEnabled = !isReadOnly() && isNew()
        mAmountView.isEnabled = !isReadOnly()
        mDaySelectionSpinner.isEnabled = !isReadOnly()

        // Radiobuttons should only be visible when available or if existing subscription of the same type.
        mRadioBalanceView.visibility = if (mIsBalanceAllowed || subscription!!.eventType == MessageServiceEventType.BALANCE && !isNew()) View.VISIBLE else View.GONE
        // Because && binds tighter than ||, each button is shown when its type is allowed, or when
        // an existing subscription already has that type even if it is no longer allowed.
        mRadioBalanceGreaterThanView.visibility = if (mIsBalanceGreaterThanAllowed || subscription!!.eventType == MessageServiceEventType.BALANCE_GRT_THAN && !isNew()) View.VISIBLE else View.GONE
        mRadioBalanceLessThanView.visibility = if (mIsBalanceLessThanAllowed || subscription!!.eventType == MessageServiceEventType.BALANCE_LESS_THAN && !isNew()) View.VISIBLE else View.GONE

        // An existing subscription can only keep its current type; new ones may pick any available type
        mRadioBalanceView.isEnabled = mIsBalanceAllowed && (isNew() || !isNew() && mSelectedType == MessageServiceEventType.BALANCE)
        // The condition reduces to isNew() or a matching mSelectedType; for example, an existing
        // BALANCE subscription with all three types allowed enables only the plain balance button.
        mRadioBalanceGreaterThanView.isEnabled = mIsBalanceGreaterThanAllowed && (isNew() || !isNew() && mSelectedType == MessageServiceEventType.BALANCE_GRT_THAN)
        mRadioBalanceLessThanView.isEnabled = mIsBalanceLessThanAllowed && (isNew() || !isNew() && mSelectedType == MessageServiceEventType.BALANCE_LESS_THAN)

        // If new, preselect the first of the available types
        if (isNew()) {
            // In a RadioGroup, checking one button unchecks the others, so the last allowed button
            // in this order wins: with all three allowed, BALANCE ends up checked, and with only
            // the two thresholds allowed, greater-than does.
            mRadioBalanceLessThanView.isChecked = mIsBalanceLessThanAllowed
            mRadioBalanceGreaterThanView.isChecked = mIsBalanceGreaterThanAllowed
            mRadioBalanceView.isChecked = mIsBalanceAllowed
        }
    }

    companion object {
        /**
         * Every argument may be null and is stored as a Serializable under the base class keys; no
         * check is made here.
         */
        fun newInstance(messageServiceSubscription: MessageServiceSubscription?, actions: ArrayList<Action>?, feeAccount: AccountBase?): AbstractMessageServiceFormFragment {
            val fragment = MessageServiceFormBalanceFragment()
            val args = Bundle()
            args.putSerializable(DATA_SUBSCRIPTION, messageServiceSubscription)
            args.putSerializable(DATA_ACTIONS, actions)
            args.putSerializable(DATA_FEE_ACCOUNT, feeAccount)
            fragment.arguments = args
            return fragment
        }
    }
}
