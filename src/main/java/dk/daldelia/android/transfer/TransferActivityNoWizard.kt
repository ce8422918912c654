/*
 * Hosts one transfer form fragment, picked by the country State that the transfer configuration
 * supplies, and lays one field-editing fragment at a time over it. A field click on the form
 * reaches a callback here, which hides the keyboard and the form, adds the input fragment under
 * TAG_ACTIVE_FRAGMENT and hides the menu items. The input fragment's result comes back through
 * another callback, which writes the value into the form fragment, removes the input fragment and
 * refreshes the form. Pay and outbox actions disable the menu and show a spinner until a success,
 * failure, dialog-cancel or activity-result callback restores them. The creditor list is loaded
 * once through the common task worker, survives recreation through the saved state, and its size
 * decides whether the creditor menu item is shown.
 */
package dk.daldelia.android.transfer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.CommonTaskWorker
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.GenericDialog
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.account.WizardAccountFragment
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.account.model.CreditorPayment
import dk.daldelia.android.account.model.CreditorPaymentType
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount
import dk.daldelia.android.account.service.AccountService
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.enumeration.CurrencyType
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.sharedpayment.CreditorDialog
import dk.daldelia.android.sharedpayment.CreditorListActivity
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper
import dk.daldelia.android.sharedpayment.TransferService
import dk.daldelia.android.sharedpayment.form.AbstractFormInputFragment
import dk.daldelia.android.sharedpayment.form.AbstractToAccountFormInputFragment
import dk.daldelia.android.sharedpayment.form.AmountFormInputFragment
import dk.daldelia.android.sharedpayment.form.FromAccountFormInputFragment
import dk.daldelia.android.sharedpayment.form.NOToAccountFormInputFragment
import dk.daldelia.android.sharedpayment.form.ToAccountFormInputFragment
import dk.daldelia.android.sharedpayment.model.ClearingChoice
import dk.daldelia.android.sharedpayment.model.Creditor
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer
import dk.daldelia.android.sharedpayment.model.PaymentTransfer
import dk.daldelia.android.sharedpayment.outbox.TransferCallback
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer
import kotlin.jvm.JvmStatic

/**
 * This activity handles multiple types of transfers/payments, simply by containing an [AbstractTransferFragmentNoWizard] for various
 * countries. Fields of the transfer are edited in fragments that are presented on top of the [AbstractTransferFragmentNoWizard].
 *
 * When you e.g. touch a field, the associated [AbstractFormInputFragment] is shown for editing it; that fragment calls back into this
 * activity to notify that the field was edited, and is then closed again.
 *
 * The state in this activity determines how to handle the current transfer type, e.g. [SEState]. The state object provides the transfer
 * fragment, the to-account input fragment, the menu and the wizard launcher intents.
 *
 * Fragments are injected into the "mainContentFrameResourceId".
 */
class TransferActivityNoWizard : AbstractSignActivity(),
    AbstractTransferFragmentNoWizard.Callback,
    FromAccountFormInputFragment.Callback,
    AmountFormInputFragment.Callback,
    AbstractToAccountFormInputFragment.Callback,
    CurrencyFragmentNoWizard.Callback,
    ClearingQuestionFragmentNoWizard.Callback,
    CommonTaskWorker.TaskCallback<Array<CreditorListTransfer>>,
    TransferCallback,
    CreditorDialog.Callback {

    /**
     * Set in onCreate from the transfer configuration, which throws if there is none; later code
     * reads it with !!, so it is expected to be present from onCreate onward.
     */
    private var state: State? = null


    /**
     * The form that every field callback writes into; onCreate either recovers it from the
     * fragment manager by tag or creates it.
     */
    private var transferFragment: AbstractTransferFragmentNoWizard? = null
    /**
     * The menu item fields stay null until onCreateOptionsMenu runs, which is why showMenuOptions
     * reaches them with ?. and changes nothing before the menu exists.
     */
    private var menuItemPay: MenuItem? = null
    private var menuItemOutbox: MenuItem? = null
    private var menuItemCreditor: MenuItem? = null
    private var menuItemUseReference: MenuItem? = null

    /**
     * -1 means not loaded, or loaded with no entries; for example, a result of 3 creditors sets it
     * to 3 and makes the creditor menu item visible, while an empty result sets it back to -1 so
     * workerReady will request the list again.
     */
    private var creditorListSize = -1
    /**
     * Last loaded creditor list; it is handed to CreditorDialog, searched by getCreditor and
     * written to the saved state.
     */
    var mCreditors: Array<CreditorListTransfer>? = null

    /**
     * Looks the form fragment up by tag first, because after recreation the fragment manager
     * restores it and adding a new one would stack a second form under the same tag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        state = TransferConfigurationProvider.getTransferConfiguration()!!.transferNoWizardState
        transferFragment = supportFragmentManager.findFragmentByTag(TAG_TRANSFER_FRAGMENT) as AbstractTransferFragmentNoWizard?

        if (transferFragment == null) {
            // An account passed through getLauncherIntent selects the account-taking factory of
            // the state; otherwise the form starts empty.
            transferFragment = if (intent.hasExtra(DATA_ACCOUNT_NO)) {
                val account = intent.getSerializableExtra(DATA_ACCOUNT_NO) as AccountImpl
                state!!.newInstance(account)
            } else {
                state!!.newInstance()
            }
            val ft = supportFragmentManager.beginTransaction()
            ft.add(mainContentFrameResourceId, transferFragment as Fragment, TAG_TRANSFER_FRAGMENT).commit()
        }
        // On a first launch the bundle is null, so creditorListSize stays -1 and workerReady loads
        // the list.
        savedInstanceState?.let {
            creditorListSize = it.getInt(DATA_CREDITOR_SIZE)
            mCreditors = MobilebankApplication.getArray(it.getSerializable(DATA_CREDITORS), CreditorListTransfer::class.java)
        }
    }

    /**
     * Shows the progress indicator again if the worker is still running a task, for example when
     * the creditor list request is still open after recreation.
     */
    override fun onResume() {
        super.onResume()
        if (commonTaskWorker.isRunning) {
            showProgressIndicator()
        }
    }

    /**
     * Per-country strategy: supplies the menu resource, message length limits, the wizard launcher
     * intent for a page, the form fragment factories and the to-account input fragment.
     */
    interface State {
        fun getMenuLayoutId(): Int
        fun getSenderMessageMaxLength(): Int
        fun getReceiverMessageMaxLength(): Int

        fun getLauncherIntent(context: Context, transfer: TransferViewModel?, page: Page?): Intent
        fun newInstance(accountNo: AccountImpl): AbstractTransferFragmentNoWizard
        fun newInstance(): AbstractTransferFragmentNoWizard
        fun getToAccountFragment(senderAccountNo: String?, receiverAccountNo: String?, creditorName: String?): AbstractToAccountFormInputFragment
    }

    override fun getTitleId(): Int {
        return R.string.transfer_title
    }

    /**
     * Caches the four items so showMenuOptions can toggle them, and sets the use-reference check
     * mark from the stored preference, which defaults to false.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(state!!.getMenuLayoutId(), menu)
        menuItemCreditor = menu.findItem(R.id.action_payment_creditor)
        menuItemPay = menu.findItem(R.id.action_pay)
        menuItemOutbox = menu.findItem(R.id.action_outbox)
        menuItemUseReference = menu.findItem(R.id.action_use_creditor_reference)
        showMenuOptions(true)
        menu.findItem(R.id.action_use_creditor_reference)?.setChecked(
            PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.useCreditorReference, false))
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Pay and outbox set isOutbox before validating, so later callbacks such as
     * duplicateConfirmationNeeded see which flow is running; the menu is disabled and the spinner
     * shown only when the form has no errors. Both return true even when errors block the action.
     * The menu comes back through onFailed, the success callbacks, questionCancelled or the final
     * branch of onActivityResult.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == R.id.action_payment_creditor -> {
                startActivityForResult(CreditorListActivity.getLauncherIntent(this, CreditorPaymentType.TRANSFER_DK), REQUEST_CODE_CREDITOR)
                return true
            }
            item.itemId == R.id.action_pay -> {
                transferFragment!!.isOutbox = false
                if (!transferFragment!!.hasErrors()) {
                    enableMenuItems(false)
                    showMenuProgressIndicator(R.id.action_pay)
                    transferFragment!!.pay()
                }
                return true
            }
            item.itemId == R.id.action_outbox -> {
                transferFragment!!.isOutbox = true
                if (!transferFragment!!.hasErrors()) {
                    enableMenuItems(false)
                    showMenuProgressIndicator(R.id.action_outbox)
                    transferFragment!!.startAddToOutbox()
                }
                return true
            }
            // Flips the check mark, stores the new value under the preference key's name, then
            // lets the form apply it to the creditor reference.
            item.itemId == R.id.action_use_creditor_reference -> {
                item.isChecked = !item.isChecked
                PreferenceUtils.editPreferences {
                        editor -> editor.putBoolean(PreferenceUtils.PreferenceKeys.useCreditorReference.name, item.isChecked)
                }
                transferFragment?.adjustCreditorReference()
                return true
            }
        }
        return super.onOptionsItemSelected(item)

    }

    /**
     * A successful clearing answer keeps the menu disabled with the spinner on pay, because
     * setClearingType continues the payment. A successful creditor pick leaves the menu as it is.
     * Every other request code or result, including a cancelled creditor pick and any
     * REQUEST_CODE_TRANSFER result, lands in the last branch, which restores the menu and
     * re-enables the form.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The fragment sees every result first, including the wizard result from onEditTransfer
        // (request code REQUEST_CODE_TRANSFER).
        transferFragment!!.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CREDITOR && resultCode == Activity.RESULT_OK) {
            transferFragment!!.setTransferData(data!!.getSerializableExtra(CreditorListActivity.DATA_CREDITOR) as CreditorPayment<PaymentResourceCreditorAccount>)
        } else if (requestCode == REQUEST_CODE_CLEARING && resultCode == Activity.RESULT_OK) {
            showMenuProgressIndicator(R.id.action_pay)
            enableMenuItems(false)
            val bundle = data!!.extras
            transferFragment!!.setClearingType(bundle!!.getSerializable(ClearingQuestionActivity.CLEARING_TYPE) as ClearingChoice)
        } else {
            hideMenuProgressIndicator()
            enableMenuItems(true)

            transferFragment!!.enableForm(transferFragment!!.view, true)
        }
    }

    /**
     * Saves only the creditor state; the form fragment is restored by the fragment manager and
     * found again by tag in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(DATA_CREDITOR_SIZE, creditorListSize)
        outState.putSerializable(DATA_CREDITORS, mCreditors)
    }

    override fun isSecure(): Boolean {
        return true
    }

    /**
     * The activity is available only when the service configuration's transfer flag is set.
     */
    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return configuration.isTransfer
    }

    override fun reloadWithNavigationDrawer(): Boolean {
        return true
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    /**
     * Only Page values open the wizard; any other enum, or null, is ignored. The wizard's result
     * is first handled by the fragment in onActivityResult, then falls into the branch that
     * re-enables the menu.
     */
    override fun onEditTransfer(transfer: PaymentTransfer, page: Enum<*>?) {
        if (page is Page) {
            startActivityForResult(state!!.getLauncherIntent(this, TransferViewModel.getTransferViewModel(transfer), page), AbstractTransferFragmentNoWizard.REQUEST_CODE_TRANSFER)
        }
    }

    /**
     * Shows a fixed outbox toast, clears the form for a new transfer and restores the menu.
     */
    override fun onPaymentOrTransferToOutboxSucceeded(messageResourceId: Int) {
        DefaultToast.makeText(this, R.string.transfer_toOutbox_label, Toast.LENGTH_LONG).show()
        transferFragment!!.resetDataSet()
        hideMenuProgressIndicator()
        enableMenuItems(true)
    }

    override fun onFailed() {
        hideMenuProgressIndicator()
        enableMenuItems(true)
    }

    override fun onPaymentOrTransferFromOutboxSucceeded() {
        hideMenuProgressIndicator()
        enableMenuItems(true)
    }

    /**
     * Deleting from the outbox restores the menu in the same way as a successful send.
     */
    override fun onDeletionFromOutboxSucceeded() {
        onPaymentOrTransferFromOutboxSucceeded()
    }

    /**
     * The answer returns through onActivityResult under REQUEST_CODE_CLEARING.
     */
    override fun clearingQuestionCalled(apiExceptionType: SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType) {
        val intent = ClearingQuestionActivity.getLauncherIntent(this, apiExceptionType)
        startActivityForResult(intent, REQUEST_CODE_CLEARING)
    }

    /**
     * The user's answer returns through questionOk or questionCancelled with
     * REQUEST_CODE_CONFIRM_DIALOG.
     */
    override fun transferConfirmationNeeded(confirmationText: String) {
        GenericDialog.newConfirmationWithStringInstance(getString(R.string.transfer_confirmTransfer_title), confirmationText, REQUEST_CODE_CONFIRM_DIALOG)
            .show(supportFragmentManager, TAG_CONFIRM_DIAGLOG_FRAGMENT)
    }

    override fun duplicateConfirmationNeeded(confirmationText: String, isOutbox: Boolean) {
        // Separate codes for the outbox and pay flows let questionOk resume the right one:
        // duplicateConfirmed for the outbox, duplicateConfirmedPay for pay.
        val requestCode = if (isOutbox) REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG else REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG
        GenericDialog.newConfirmationWithStringInstance(getString(R.string.transfer_duplicateConfirmationNeeded_warning_title), confirmationText, requestCode)
            .show(supportFragmentManager, TAG_CONFIRM_DIAGLOG_FRAGMENT)
    }

    /**
     * The menu stays disabled on every accepted answer, since each branch continues the running
     * payment or outbox flow.
     */
    override fun questionOk(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_CONFIRM_DIALOG -> transferFragment!!.pay(true)
            REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG -> transferFragment!!.duplicateConfirmedPay()
            REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG -> transferFragment!!.duplicateConfirmed()
            else -> super.questionOk(requestCode)
        }
    }

    /**
     * The three confirmation codes send the form back to editing and restore the menu; the two
     * duplicate codes also tell the form the duplicate check was declined. Other codes are ignored
     * here and not passed to super.
     */
    override fun questionCancelled(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_CONFIRM_DIALOG, REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG,
            REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG -> {
                transferFragment!!.edit()
                hideMenuProgressIndicator()
                enableMenuItems(true)
            }
        }
        if (requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG || requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG) {
            transferFragment!!.duplicateConfirmationCancelled()
        }
    }

    /**
     * Hides the form rather than removing it, so its view and state stay in place; the shared
     * active tag lets onBackPressed and closeActiveFragment find the input fragment again, and the
     * subtitle shows the field's title.
     */
    private fun applyFragment(fragment: AbstractFormInputFragment) {
        showMenuOptions(false)
        val ft = supportFragmentManager.beginTransaction()
        ft.hide(transferFragment as Fragment)
        ft.add(mainContentFrameResourceId, fragment, TAG_ACTIVE_FRAGMENT)
        ft.commit()
        supportActionBar!!.setSubtitle(fragment.getTitle())
    }

    /**
     * While an input fragment is open, back closes it and shows the form instead of leaving the
     * activity. The fragment must be both found by tag and present in the manager's current list.
     */
    override fun onBackPressed() {
        showMenuOptions(true)
        val currentFragment = supportFragmentManager.findFragmentByTag(TAG_ACTIVE_FRAGMENT)
        if (currentFragment != null && supportFragmentManager.fragments.contains(currentFragment)) {
            val ft = supportFragmentManager.beginTransaction()
            ft.remove(currentFragment)
            ft.show(transferFragment as Fragment)
            ft.commit()
            supportActionBar!!.subtitle = ""
            refreshFormFragment()
            return
        }
        super.onBackPressed()
    }

    /**
     * Finds the form by tag and calls refreshView before setupInputFields, so the form redraws
     * with values the callbacks just wrote.
     */
    private fun refreshFormFragment() {
        val fragment = supportFragmentManager.findFragmentByTag(TAG_TRANSFER_FRAGMENT)
        if (fragment != null) {
            val wizardFragment = fragment as AbstractTransferFragmentNoWizard
            wizardFragment.refreshView()
            wizardFragment.setupInputFields()
        }
    }

    /**
     * Same steps as the back handling but without falling through to leaving the activity; each
     * input result callback ends here.
     */
    private fun closeActiveFragment() {
        showMenuOptions(true)
        val currentFragment = supportFragmentManager.findFragmentByTag(TAG_ACTIVE_FRAGMENT)
        if (currentFragment != null && supportFragmentManager.fragments.contains(currentFragment)) {
            val ft = supportFragmentManager.beginTransaction()
            ft.remove(currentFragment)
            ft.show(transferFragment as Fragment)
            ft.commit()
            supportActionBar!!.subtitle = ""
            refreshFormFragment()
        }
    }

    /**
     * The creditor item also needs a loaded, non-empty list: with visible true and
     * creditorListSize -1 it stays hidden, while 2 creditors make it visible.
     */
    private fun showMenuOptions(visible: Boolean) {
        menuItemCreditor?.isVisible = visible && creditorListSize > 0
        menuItemPay?.isVisible = visible
        menuItemOutbox?.isVisible = visible
        menuItemUseReference?.isVisible = visible
    }

    override fun onFromAccountClicked(senderAccountId: String?) {
        val frag = FromAccountFormInputFragment.newInstance(senderAccountId)
        takeDownKeyboardAndApplyFragment(frag)
    }

    /**
     * The account is looked up only for a non-null id; a null amount opens the input at 0.
     */
    override fun onAmountClicked(amount: Amount?, accountId: String?) {
        val account: Account? = accountId?.let {
            AccountService.getAccountById(accountId)
        }
        val frag = AmountFormInputFragment.newInstance(amount?.value ?: 0L, account, true)
        takeDownKeyboardAndApplyFragment(frag)
    }

    /**
     * Passes the debtor id, the creditor id and the creditor resource's creditorReference as the
     * third argument; nothing opens while state is null.
     */
    override fun onToAccountClicked() {
        state?.let { state ->
            val frag = state.getToAccountFragment(transferFragment?.transferObject?.debtorResource?.id,
                transferFragment?.transferObject?.creditorResource?.id, transferFragment?.transferObject?.creditorResource?.creditorReference)
            takeDownKeyboardAndApplyFragment(frag)
        }
    }

    /**
     * With a focused view, when hideSoftInputFromWindow returns true the fragment is applied from
     * the ResultReceiver callback, and the early return keeps it from being applied twice. With no
     * focus, or when the call returns false, the fragment is applied at once. The Handler is bound
     * to the current thread's looper, so the callback runs on the UI thread.
     */
    fun takeDownKeyboardAndApplyFragment(fragment: AbstractFormInputFragment) {
        currentFocus?.apply {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val handler = Handler()
            // When the keyboard is being hidden, the fragment is applied once that has finished
            if (inputMethodManager.hideSoftInputFromWindow(windowToken, 0, object : ResultReceiver(handler) {
                    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                        super.onReceiveResult(resultCode, resultData)
                        applyFragment(fragment)
                    }
                })) {
                return
            }
        }
        applyFragment(fragment)
    }

    override fun onCurrencyClicked(currencyType: CurrencyType?) {
        val frag = CurrencyFragmentNoWizard.newInstance(currencyType)
        takeDownKeyboardAndApplyFragment(frag)
    }

    override fun onClearingChoiceClicked(clearingChoice: ClearingChoice?) {
        val frag = ClearingQuestionFragmentNoWizard.newInstance(clearingChoice)
        takeDownKeyboardAndApplyFragment(frag)
    }

    /**
     * Closes the input fragment and leaves the transfer unchanged.
     */
    override fun onCancelled() {
        closeActiveFragment()
    }

    /**
     * Stores only the account id in the form.
     */
    override fun onFromAccountSelected(account: AccountImpl) {
        transferFragment!!.setFromAccount(account.id)
        closeActiveFragment()
    }

    /**
     * With no amount yet an Amount of the entered value is set first, so the next step has an
     * object to call changeValue on; with an existing amount, changeValue is applied to it rather
     * than replacing it, so the Amount set earlier by onCurrencyChanged stays the base.
     */
    override fun onAmountSet(amount: Long, valid: Boolean) {
        if (transferFragment!!.transferObject?.amount == null) {
            transferFragment!!.setAmount(Amount(amount))
        }
        val newAmount = transferFragment!!.transferObject?.amount?.changeValue(amount)
        transferFragment!!.setAmount(newAmount)
        closeActiveFragment()
    }

    /**
     * onToAccountChanged clears the creditor name, so the new name must be written after that call
     * or it would be wiped.
     */
    override fun onToAccountSelected(accountId: String, creditorName: String?) {
        onToAccountChanged(accountId)
        transferFragment!!.transferViewModel?.creditorName = creditorName
        closeActiveFragment()
    }


    /**
     * Formats the typed account id for the API before storing it, and drops any creditor name from
     * an earlier selection.
     */
    override fun onToAccountChanged(account: String) {
        transferFragment!!.transferViewModel?.creditorName = null
        transferFragment!!.setToAccount(MobilebankConfiguration.getInstance().accountIdFormatter.formatAccountIdForApi(account))
    }

    /**
     * With no amount yet, Amount(0L) is written straight into the transfer object, then
     * changeCurrency is applied and the result stored through setAmount; picking a currency on an
     * empty form thus yields a zero amount in that currency.
     */
    override fun onCurrencyChanged(currencyType: CurrencyType?) {
        if (transferFragment!!.transferObject?.amount == null) {
            transferFragment!!.transferObject?.amount = Amount(0L)
        }
        val newAmount = transferFragment!!.transferObject?.amount?.changeCurrency(currencyType)
        transferFragment!!.setAmount(newAmount)
        closeActiveFragment()
    }

    /**
     * Any choice other than Standard, including null, clears the payment date; Standard keeps it.
     */
    override fun onClearingSet(type: ClearingChoice?) {
        transferFragment?.setClearingTypeField(type)
        if (type != ClearingChoice.Standard) {
            transferFragment?.transferObject?.paymentDate = null
        }
        closeActiveFragment()
    }

    /**
     * Saving a creditor opens the dialog with its last flag true; editing passes the caller's
     * focusCreditorName instead.
     */
    override fun onSaveCreditor(creditorId: Long, paymentId: Long, creditorName: String?) {
        val dialog = CreditorDialog.getInstance(creditorId, paymentId, creditorName, mCreditors, true)
        dialog.show(supportFragmentManager, TAG_CREDITOR_DIALOG)
    }

    override fun onEditCreditor(creditorId: Long, paymentId: Long, creditorName: String, focusCreditorName: Boolean) {
        val dialog = CreditorDialog.getInstance(creditorId, paymentId, creditorName, mCreditors, focusCreditorName)
        dialog.show(supportFragmentManager, TAG_CREDITOR_DIALOG)
    }

    /**
     * Prefers the name from the loaded creditor list and falls back to the dialog's name when the
     * list is not loaded or has no such id.
     */
    override fun creditorPaymentSelected(creditorId: Long, paymentId: Long, creditorName: String) {
        val creditor = getCreditor(creditorId)
        transferFragment?.creditorChosen(creditorId, paymentId, creditor?.name ?: creditorName)
    }

    /**
     * Forwarded to the form; the menu is not touched here.
     */
    override fun creditorPaymentCancelled() {
        transferFragment?.creditorCancelled()
    }

    /**
     * Loads the creditor list, unless it has already been loaded.
     */
    override fun workerReady() {
        // Runs only while creditorListSize is -1, so a list with entries is requested once per
        // activity instance, including after recreation.
        if (creditorListSize == -1) {
            // The executor wraps TransferService: the inner listener is built with the outer
            // listener's activity provider and forwards success, done and cancel to it.
            commonTaskWorker.execute(object : CommonTaskWorker.Executor<Array<CreditorListTransfer>> {
                override fun execute(listener: AbstractResponseListener<Array<CreditorListTransfer>>?) {
                    // The result and done() reach the outer listener when the request ends.
                    showProgressBar()
                    TransferService.getCreditorTransferList(object : AbstractResponseListener<Array<CreditorListTransfer>>(listener?.getActivityProvider()) {
                        override fun success(result: Array<CreditorListTransfer>?) {
                            listener?.success(result)
                        }

                        override fun error(networkException: NetworkError?, result: Array<CreditorListTransfer>?) {

                        }

                        override fun done() {
                            listener?.done()
                        }

                        override fun cancel() {
                            listener?.cancel()
                        }
                    })
                }
            })
        }
    }

    /**
     * A null or empty result gives -1, keeping the creditor menu item hidden; for example 0
     * entries give -1 while 5 give 5. mCreditors takes the result either way.
     */
    override fun success(result: Array<CreditorListTransfer>?) {
        creditorListSize = if (result == null || result.isEmpty()) -1 else result.size
        mCreditors = result
    }

    override fun error(networkException: NetworkError?, result: Array<CreditorListTransfer>?) {
    }

    /**
     * Re-runs showMenuOptions now that the list size is known, then hides the progress indicator.
     */
    override fun done() {
        showMenuOptions(true)
        hideProgressIndicator()
    }

    /**
     * Linear search by creditor id that skips null entries; returns null when no list is loaded or
     * no id matches.
     */
    private fun getCreditor(creditorId: Long): Creditor<PaymentResourceCreditorAccount>? {
        if (mCreditors == null) {
            return null
        }
        for (creditor in mCreditors!!) {
            if (creditor != null && creditorId == creditor.creditorId) {
                return creditor as Creditor<PaymentResourceCreditorAccount>?
            }
        }
        return null
    }

    /**
     * Uses the SE wizard, menu and form fragments, with message limits of 19 for the sender and 12
     * for the receiver instead of AbstractState's 20; the to-account fragment comes from
     * AbstractState.
     */
    class SEState : AbstractState() {

        override fun getLauncherIntent(context: Context, transfer: TransferViewModel?, page: Page?): Intent {
            return TransferWizardActivitySE.getLauncherIntent(context, transfer, page)
        }

        override fun getMenuLayoutId(): Int {
            return R.menu.transfer_menu_se
        }

        override fun newInstance(): AbstractTransferFragmentNoWizard {
            return SETransferFragmentNoWizard.newInstance()
        }

        override fun newInstance(accountNo: AccountImpl): AbstractTransferFragmentNoWizard {
            return SETransferFragmentNoWizard.newInstance(accountNo)
        }

        override fun getSenderMessageMaxLength(): Int {
            return 19
        }

        override fun getReceiverMessageMaxLength(): Int {
            return 12
        }
    }

    /**
     * Uses the NO wizard, menu and form fragments and a NO to-account input limited to credit
     * accounts; the creditorName argument is not passed to it. Message limits come from
     * AbstractState.
     */
    class NOState : AbstractState() {

        override fun getLauncherIntent(context: Context, transfer: TransferViewModel?, page: Page?): Intent {
            return TransferWizardActivityNO.getLauncherIntent(context, transfer, page)
        }

        override fun getMenuLayoutId(): Int {
            return R.menu.transfer_menu_no
        }

        override fun newInstance(): AbstractTransferFragmentNoWizard {
            return NOTransferFragmentNoWizard.newInstance()
        }

        override fun newInstance(accountNo: AccountImpl): AbstractTransferFragmentNoWizard {
            return NOTransferFragmentNoWizard.newInstance(accountNo)
        }

        override fun getToAccountFragment(senderAccountNo: String?, receiverAccountNo: String?, creditorName: String?): AbstractToAccountFormInputFragment {
            return NOToAccountFormInputFragment.newInstance(senderAccountNo, receiverAccountNo, WizardAccountFragment.AccountType.credit)
        }
    }

    /**
     * Overrides only the wizard launcher and menu; form fragments, to-account input and message
     * limits come from AbstractState.
     */
    class DKState : AbstractState() {

        override fun getLauncherIntent(context: Context, transfer: TransferViewModel?, page: Page?): Intent {
            return TransferWizardActivityDK.getLauncherIntent(context, transfer, page)
        }

        override fun getMenuLayoutId(): Int {
            return R.menu.transfer_menu_dk
        }
    }

    /**
     * Defaults shared by the states: DK form fragments, 20-character sender and receiver limits,
     * and the generic to-account input that receives the creditor name.
     */
    abstract class AbstractState : State {
        override fun getToAccountFragment(senderAccountNo: String?, receiverAccountNo: String?, creditorName: String?): AbstractToAccountFormInputFragment {
            return ToAccountFormInputFragment.newInstance(senderAccountNo, receiverAccountNo, creditorName)
        }

        override fun getReceiverMessageMaxLength(): Int {
            return 20
        }

        override fun getSenderMessageMaxLength(): Int {
            return 20
        }

        override fun newInstance(): AbstractTransferFragmentNoWizard {
            return DKTransferFragmentNoWizard.newInstance()
        }

        override fun newInstance(accountNo: AccountImpl): AbstractTransferFragmentNoWizard {
            return DKTransferFragmentNoWizard.newInstance(accountNo)
        }

    }

    /**
     * Returns null for every key.
     */
    override fun getDetails(entityKey: Any): OutboxPaymentDetailsTransfer? {
        return null
    }

    companion object {

        /**
         * Keys are prefixed with the class name so they stay distinct from other extras in the
         * same bundle or intent.
         */
        private val DATA_CREDITOR_SIZE = TransferActivityNoWizard::class.java.name + "CreditorSize"
        private val DATA_CREDITORS = TransferActivityNoWizard::class.java.name + ".Creditors"
        private val DATA_ACCOUNT_NO = TransferActivityNoWizard::class.java.name + "AccountNo"
        /**
         * Request codes must differ from each other and from REQUEST_CODE_TRANSFER used in onEditTransfer, since
         * onActivityResult and questionOk branch on them.
         */
        private val REQUEST_CODE_CREDITOR = 12
        private val REQUEST_CODE_CLEARING = 13
        private val REQUEST_CODE_CONFIRM_DIALOG = 14
        private val REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG = 15
        private val REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG = 16
        /**
         * Every input fragment uses the single TAG_ACTIVE_FRAGMENT, which is how back and close
         * find whichever one is open.
         */
        private val TAG_TRANSFER_FRAGMENT = TransferActivityNoWizard::class.java.name + "TransferTag"
        private val TAG_CONFIRM_DIAGLOG_FRAGMENT = TransferActivityNoWizard::class.java.name + "ConfirmDialogTag"
        private val TAG_ACTIVE_FRAGMENT = TransferActivityNoWizard::class.java.name + "TAG_ACTIVE_FRAGMENT"
        private val TAG_CREDITOR_DIALOG = TransferActivityNoWizard::class.java.name + "TAG_CREDITOR_DIALOG"

        /**
         * Without an account, onCreate builds the form through the state's no-argument factory.
         */
        @JvmStatic
        fun getLauncherIntent(context: Context): Intent {
            return TransferActivityNoWizard.getLauncherIntent(context, null)
        }

        /**
         * onCreate reads the extra back with getSerializableExtra and casts it to AccountImpl; a
         * null account adds no extra.
         */
        @JvmStatic
        fun getLauncherIntent(context: Context, accountNo: AccountImpl?): Intent {
            val intent = Intent(context, TransferActivityNoWizard::class.java)
            accountNo?.let { account ->
                intent.putExtra(DATA_ACCOUNT_NO, account)
            }
            return intent
        }
    }
}
