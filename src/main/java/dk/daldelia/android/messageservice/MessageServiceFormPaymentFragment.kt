/*
 * Fragment form for a payment notification subscription. The user picks an account, one of four
 * event types in a radio group, and an amount for the two "greater than" types. setupInputFields
 * finds the views and fills them from the subscription. It wires the listeners, then calls
 * adjustFieldsBasedOnAvailableActions, which shows and enables each type according to the action
 * list. The radio listener is where mSelectedType and subscription.eventType change, and it
 * triggers enableSaveButton and updateFeeNotice. hasErrors checks the account and amount, and save
 * copies the type and amount into the subscription before super.save.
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
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.account.GenericEditTextWatcher
import dk.daldelia.android.account.model.AccountBase
import dk.daldelia.android.messageservice.model.Action
import dk.daldelia.android.messageservice.model.MessageServiceEventType
import dk.daldelia.android.messageservice.model.MessageServiceSubscription
import dk.daldelia.android.model.Amount
import dk.daldelia.android.ui.NumericEditText
import java.util.ArrayList

class MessageServiceFormPaymentFragment : AbstractMessageServiceFormFragment() {

    /**
     * The payment amount row layout
     */
    lateinit var mAmountRow: TableRow
    /**
     * The radio group
     */
    lateinit var mRadioGroupType: RadioGroup
    /**
     * The radio button for "deposit greater than"
     */
    lateinit var mRadioDepositGreaterThanView: RadioButton
    /**
     * The radio button for "payment greater than"
     */
    lateinit var mRadioPaymentGreaterThanView: RadioButton
    /**
     * The radio button for "payment incomplete"
     */
    lateinit var mRadioPaymentIncompleteView: RadioButton
    /**
     * The radio button for "transfer express status"
     */
    lateinit var mRadioTransferExpressStatusView: RadioButton
    /**
     * The amount field
     */
    lateinit var mAmountView: NumericEditText
    /**
     * The account field
     */
    lateinit var mAccountView: EditText

    /**
     * These four flags are set only by adjustFieldsBasedOnAvailableActions from
     * isTypeInActionList. When all four are false, the form is treated as read-only.
     */
    private var mIsDepositGreaterThanAllowed: Boolean = false
    private var mIsPaymentGreaterThanAllowed: Boolean = false
    private var mIsPaymentIncompleteAllowed: Boolean = false
    private var mIsTransferExpressStatusAllowed: Boolean = false
    /**
     * Null until the radio group's listener fires. hasErrors and save read this field, not
     * subscription.eventType.
     */
    private var mSelectedType: MessageServiceEventType? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The host activity must implement Callback, or this cast throws ClassCastException.
        setCallback(activity as AbstractMessageServiceFormFragment.Callback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.message_service_form_payment_fragment, container, false)
    }

    override fun getTitle(): String {
        return getString(R.string.notification_payment_title)
    }

    override fun setupInputFields() {
        mAmountRow = findViewById(R.id.amount_row) as TableRow
        // account
        mAccountView = findViewById(R.id.account) as EditText
        // Shows the account's own name only when both the account and that name are non-null;
        // otherwise the field is left empty.
        mAccountView.setText(if (subscription!!.account != null && subscription?.account?.getOwnName() != null) subscription!!.account!!.getOwnName() else "")
        // The callback gets the current account id, or an empty string when no account is set yet.
        mAccountView.setOnClickListener { callback!!.onAccountFieldTouched(if (subscription!!.account == null) "" else subscription!!.account!!.id) }
        setAmountLabel()
        mAmountView = findViewById(R.id.amount) as NumericEditText
        // The amount field is prefilled only when the subscription already has an amount.
        if (subscription!!.amount != null) {
            setAmountText(mAmountView.id, subscription!!.amount)
        }
        // hide/show soft keyboard
        mAmountView.onFocusChangeListener = View.OnFocusChangeListener { _: View, hasFocus: Boolean ->
            if (!hasFocus) {
                mAmountView.isCursorVisible = false
                inputMethodManager!!.hideSoftInputFromWindow(mAmountView.windowToken, 0)
            }
        }
        mAmountView.setOnClickListener {
            mAmountView.isCursorVisible = true
            inputMethodManager!!.showSoftInput(mAmountView, InputMethodManager.SHOW_IMPLICIT)
        }
        mRadioGroupType = findViewById(R.id.type) as RadioGroup
        // This listener is registered before any button is checked below. Checking a button inside
        // the group fires it, and that is how mSelectedType gets its first value. For example, a
        // stored PAYMENT_GRT_THAN checks that button, shows the amount row and sets mSelectedType.
        mRadioGroupType.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
            inputMethodManager!!.hideSoftInputFromWindow(mAmountView.windowToken, 0)
            if (checkedId == R.id.type_deposit_greaterthan) {
                mAmountView.isCursorVisible = false
                mAmountRow.visibility = View.VISIBLE
                mSelectedType = MessageServiceEventType.DEPOSIT_GRT_THAN
            } else if (checkedId == R.id.type_payment_greaterthan) {
                mAmountView.isCursorVisible = false
                mAmountRow.visibility = View.VISIBLE
                mSelectedType = MessageServiceEventType.PAYMENT_GRT_THAN
            } else if (checkedId == R.id.type_payment_incomplete) {
                // The two types without a threshold hide the amount row. Their amount is cleared
                // in save.
                mAmountRow.visibility = View.GONE
                mSelectedType = MessageServiceEventType.INCOMPLETE_PAYMENT
            } else if (checkedId == R.id.type_transfer_express_status) {
                mAmountRow.visibility = View.GONE
                mSelectedType = MessageServiceEventType.EXPRES_TRANSFER_STATUS
            }
            // For a checked id that matches none of the four, mSelectedType keeps its previous
            // value before being copied here.
            subscription!!.eventType = mSelectedType
            enableSaveButton()
            updateFeeNotice()
        }
        mRadioDepositGreaterThanView = findViewById(R.id.type_deposit_greaterthan) as RadioButton
        mRadioPaymentGreaterThanView = findViewById(R.id.type_payment_greaterthan) as RadioButton
        mRadioPaymentIncompleteView = findViewById(R.id.type_payment_incomplete) as RadioButton
        mRadioTransferExpressStatusView = findViewById(R.id.type_transfer_express_status) as RadioButton
        val messageServiceEventType: MessageServiceEventType? = subscription?.eventType
        when (messageServiceEventType) {
            MessageServiceEventType.DEPOSIT_GRT_THAN -> {
                mRadioDepositGreaterThanView.isChecked = true
            }
            MessageServiceEventType.PAYMENT_GRT_THAN -> {
                mRadioPaymentGreaterThanView.isChecked = true
            }
            MessageServiceEventType.INCOMPLETE_PAYMENT -> {
                mRadioPaymentIncompleteView.isChecked = true
            }
            MessageServiceEventType.EXPRES_TRANSFER_STATUS -> {
                mRadioTransferExpressStatusView.isChecked = true
            }
            else -> {
                // A null or other type checks no button here, so mSelectedType stays null unless
                // the new-subscription step in adjustFieldsBasedOnAvailableActions checks one.
                DefaultToast.showShortToast(R.string.notification_error_invalid_type)
            }
        }
        // Must run after the radio buttons are found and the stored type is checked, because
        // enablement compares against mSelectedType.
        adjustFieldsBasedOnAvailableActions()
    }

    private fun isReadOnly(): Boolean {
        // The form is read-only when none of the four types is in the action list.
        return !mIsDepositGreaterThanAllowed && !mIsPaymentGreaterThanAllowed && !mIsPaymentIncompleteAllowed && !mIsTransferExpressStatusAllowed
    }

    private fun adjustFieldsBasedOnAvailableActions() {
        mIsDepositGreaterThanAllowed = isTypeInActionList(MessageServiceEventType.DEPOSIT_GRT_THAN)
        mIsPaymentGreaterThanAllowed = isTypeInActionList(MessageServiceEventType.PAYMENT_GRT_THAN)
        mIsPaymentIncompleteAllowed = isTypeInActionList(MessageServiceEventType.INCOMPLETE_PAYMENT)
        mIsTransferExpressStatusAllowed = isTypeInActionList(MessageServiceEventType.EXPRES_TRANSFER_STATUS)

        // disable if event can't be edited
        mAccountView.isEnabled = !isReadOnly() && isNew
        mAmountView.isEnabled = !isReadOnly()
        // A button is shown if its type is allowed. For an existing subscription, its stored type
        // stays visible even when that type is no longer allowed.
        mRadioDepositGreaterThanView.visibility =
            if (mIsDepositGreaterThanAllowed) View.VISIBLE else if (subscription!!.eventType == MessageServiceEventType.DEPOSIT_GRT_THAN && !isNew) View.VISIBLE else View.GONE
        mRadioPaymentGreaterThanView.visibility =
            if (mIsPaymentGreaterThanAllowed) View.VISIBLE else if (subscription!!.eventType == MessageServiceEventType.PAYMENT_GRT_THAN && !isNew) View.VISIBLE else View.GONE
        mRadioPaymentIncompleteView.visibility =
            if (mIsPaymentIncompleteAllowed) View.VISIBLE else if (subscription!!.eventType == MessageServiceEventType.INCOMPLETE_PAYMENT && !isNew) View.VISIBLE else View.GONE
        mRadioTransferExpressStatusView.visibility =
            if (mIsTransferExpressStatusAllowed) View.VISIBLE else if (subscription!!.eventType == MessageServiceEventType.EXPRES_TRANSFER_STATUS && !isNew) View.VISIBLE else View.GONE

        // A button is enabled only if its type is allowed. For an existing subscription, only the
        // currently selected type is enabled, so its type cannot be switched; the condition
        // reduces to isNew or a match.
        mRadioDepositGreaterThanView.isEnabled =
            mIsDepositGreaterThanAllowed && (isNew || !isNew && mSelectedType == MessageServiceEventType.DEPOSIT_GRT_THAN)
        mRadioPaymentGreaterThanView.isEnabled =
            mIsPaymentGreaterThanAllowed && (isNew || !isNew && mSelectedType == MessageServiceEventType.PAYMENT_GRT_THAN)
        mRadioPaymentIncompleteView.isEnabled =
            mIsPaymentIncompleteAllowed && (isNew || !isNew && mSelectedType == MessageServiceEventType.INCOMPLETE_PAYMENT)
        mRadioTransferExpressStatusView.isEnabled =
            mIsTransferExpressStatusAllowed && (isNew || !isNew && mSelectedType == MessageServiceEventType.EXPRES_TRANSFER_STATUS)
        // Checking a button in a RadioGroup unchecks the others, so the last allowed type in this
        // order wins. For example, with only incomplete payment and transfer express allowed,
        // transfer is checked first, then incomplete replaces it. Each check fires the listener,
        // so mSelectedType follows the final choice.
        if (isNew) {
            mRadioTransferExpressStatusView.isChecked = mIsTransferExpressStatusAllowed
            mRadioPaymentIncompleteView.isChecked = mIsPaymentIncompleteAllowed
            mRadioPaymentGreaterThanView.isChecked = mIsPaymentGreaterThanAllowed
            mRadioDepositGreaterThanView.isChecked = mIsDepositGreaterThanAllowed
        }
    }

    override fun setupTextWatchers() {
        mAccountView.addTextChangedListener(GenericEditTextWatcher(this, mAccountView))
        mAmountView.addTextChangedListener(GenericEditTextWatcher(this, mAmountView))
    }

    override fun hasErrors(): Boolean {
        var hasErrors = false
        // The account is validated on the subscription, not on the field text, because
        // updateAccountField sets it there.
        if (subscription?.account == null) {
            mAccountView.error = resources.getString(R.string.notification_account_missing)
            hasErrors = true
        }
        // An amount is required only for the two threshold types, and only emptiness is checked
        // here.
        if ((mSelectedType == MessageServiceEventType.DEPOSIT_GRT_THAN || mSelectedType == MessageServiceEventType.PAYMENT_GRT_THAN) && TextUtils.isEmpty(
                mAmountView.text
            )
        ) {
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
        // The contact is filled from pushContact only when the subscription has none.
        if (subscription?.contact == null) {
            subscription?.contact = pushContact
        }
        subscription?.eventType = mSelectedType
        when (mSelectedType) {
            // The threshold types build the amount from the field's long value and the account's
            // currency. This needs a non-null account, which hasErrors requires.
            MessageServiceEventType.DEPOSIT_GRT_THAN, MessageServiceEventType.PAYMENT_GRT_THAN -> subscription!!.amount = Amount(
                mAmountView.longValue,
                2,
                subscription!!.account!!.currency
            )
            // The other two types clear any amount left from an earlier threshold type.
            MessageServiceEventType.INCOMPLETE_PAYMENT, MessageServiceEventType.EXPRES_TRANSFER_STATUS -> subscription!!.amount =
                null
            else -> {
            }
        }
        super.save()
    }

    /**
     * Stores the chosen account and shows its own name, falling back to name when the own name is
     * empty. It then clears the missing-account error and refreshes the amount label.
     */
    fun updateAccountField(account: AccountBase) {
        subscription?.apply {
            this.account = account
        }
        mAccountView.setText(if (!TextUtils.isEmpty(account.getOwnName())) account.getOwnName() else account.name)
        mAccountView.error = null
        setAmountLabel()
    }

    companion object {
        /**
         * All three values are put into the arguments bundle as they are, nulls included, under
         * the shared DATA_ keys.
         */
        fun newInstance(messageServiceSubscription: MessageServiceSubscription?, actions: ArrayList<Action>?, feeAccount: AccountBase?): AbstractMessageServiceFormFragment {
            val fragment: AbstractMessageServiceFormFragment = MessageServiceFormPaymentFragment()
            val args = Bundle()
            args.putSerializable(
                DATA_SUBSCRIPTION,
                messageServiceSubscription
            )
            args.putSerializable(
                DATA_ACTIONS,
                actions
            )
            args.putSerializable(
                DATA_FEE_ACCOUNT,
                feeAccount
            )
            fragment.arguments = args
            return fragment
        }
    }
}
