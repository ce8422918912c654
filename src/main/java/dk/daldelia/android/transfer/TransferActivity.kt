/*
 * Hosts one money-transfer form fragment and runs its pay, outbox, confirmation and clearing flows
 * through the options menu, activity results and dialog callbacks. In onCreate a country-specific
 * State comes from TransferConfigurationProvider, and it picks the fragment class, menu resource,
 * wizard launcher and message length limits. Pay and outbox actions lock the menu and show a
 * progress indicator. The fragment's TransferCallback methods, a cancelled dialog or an unhandled
 * activity result unlock it again. A creditor-list fetch started from workerReady stores the list
 * size, and done() then shows the creditor menu item only when that size is positive.
 */
package dk.daldelia.android.transfer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.annotation.MenuRes
import androidx.fragment.app.Fragment

import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.CommonTaskWorker
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.GenericDialog
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.PreferenceUtils.getBoolean
import dk.daldelia.android.PreferenceUtils.PreferenceKeys.useCreditorReference
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.account.model.CreditorPayment
import dk.daldelia.android.account.model.CreditorPaymentType
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.sharedpayment.CreditorListActivity
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper
import dk.daldelia.android.sharedpayment.TransferService.getCreditorTransferList
import dk.daldelia.android.sharedpayment.model.ClearingChoice
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer
import dk.daldelia.android.sharedpayment.model.PaymentTransfer
import dk.daldelia.android.sharedpayment.outbox.TransferCallback
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer

class TransferActivity : AbstractSignActivity(), CommonTaskWorker.TaskCallback<Array<CreditorListTransfer>>,
    TransferCallback {

    /**
     * Country strategy the activity consults for each market-dependent choice: which fragment to
     * create, which menu to inflate, which wizard to launch and how long the two messages may be.
     */
    interface State {

        fun getLauncherIntent(context: Context, transfer: TransferViewModel, page: Page): Intent

        fun newInstance(): AbstractTransferFragment

        /**
         * Variant used when the launch intent carries DATA_ACCOUNT_NO; the account is handed to
         * the fragment factory.
         */
        fun newInstance(accountNo: AccountImpl): AbstractTransferFragment

        @MenuRes
        fun getMenuLayoutId(): Int

        /**
         * The max length of the receiver message
         */
        fun getReceiverMessageMaxLength(): Int

        fun getSenderMessageMaxLength(): Int
    }

    /**
     * Shared defaults are the DK fragment and a 20-character limit on both messages; subclasses
     * override only what differs.
     */
    abstract class AbstractState : State {
        override fun newInstance(): AbstractTransferFragment = DKTransferFragment.newInstance()
        override fun newInstance(accountNo: AccountImpl): AbstractTransferFragment =
            DKTransferFragment.newInstance(accountNo)

        override fun getReceiverMessageMaxLength() = 20
        override fun getSenderMessageMaxLength() = 20
    }

    /**
     * Keeps every default from AbstractState and adds only the DK wizard and menu.
     */
    class DKState : AbstractState() {
        override fun getLauncherIntent(context: Context, transfer: TransferViewModel, page: Page): Intent =
            TransferWizardActivityDK.getLauncherIntent(context, transfer, page)

        override fun getMenuLayoutId() = R.menu.transfer_menu_dk
    }

    /**
     * Overrides both limits, so a receiver message here is capped at 12 characters and a sender
     * message at 19, instead of 20 and 20.
     */
    class SEState : AbstractState() {
        override fun getLauncherIntent(context: Context, transfer: TransferViewModel, page: Page): Intent =
            TransferWizardActivitySE.getLauncherIntent(context, transfer, page)

        override fun newInstance(): AbstractTransferFragment = SETransferFragment.newInstance()
        override fun newInstance(accountNo: AccountImpl): AbstractTransferFragment =
            SETransferFragment.newInstance(accountNo)

        override fun getMenuLayoutId() = R.menu.transfer_menu_se
        override fun getReceiverMessageMaxLength() = 12
        override fun getSenderMessageMaxLength() = 19
    }

    /**
     * Swaps in the NO fragment and menu but keeps the inherited 20-character limits.
     */
    class NOState : AbstractState() {
        override fun getLauncherIntent(context: Context, transfer: TransferViewModel, page: Page): Intent =
            TransferWizardActivityNO.getLauncherIntent(context, transfer, page)

        override fun newInstance(): AbstractTransferFragment = NOTransferFragment.newInstance()
        override fun newInstance(accountNo: AccountImpl): AbstractTransferFragment =
            NOTransferFragment.newInstance(accountNo)

        override fun getMenuLayoutId() = R.menu.transfer_menu_no
    }

    /**
     * Assigned in onCreate before any menu or callback reads it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var state: State
    /**
     * Null until onCreateOptionsMenu runs, which adjustCreditorAction checks because the creditor
     * fetch can finish first.
     */
    private var menuItemCreditor: MenuItem? = null
    /**
     * Number of loaded creditors, or -1 when nothing is loaded yet or the fetch returned none; it
     * is kept across recreation through the instance state bundle.
     */
    private var creditorListSize = -1

    private var transferFragment: AbstractTransferFragment? = null

    override fun getTitleId() = R.string.transfer_title

    @Suppress("UNCHECKED_CAST")
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws NullPointerException if no TransferConfiguration was registered with the provider
        // before this activity is created.
        state = TransferConfigurationProvider.getTransferConfiguration()!!.transferState
        // After a configuration change the fragment manager has already restored the fragment, so
        // finding it by tag avoids adding a second copy.
        var fragment: Fragment? =
            supportFragmentManager.findFragmentByTag(TAG_TRANSFER_FRAGMENT)
        transferFragment = fragment as AbstractTransferFragment?

        if (transferFragment == null) {
            // An account passed through getLauncherIntent selects the account-taking factory;
            // otherwise the form starts without one.
            if (intent.hasExtra(DATA_ACCOUNT_NO))
                fragment =
                    state.newInstance(getIntent().getSerializableExtra(DATA_ACCOUNT_NO) as AccountImpl)
            else
                fragment = state.newInstance()
            transferFragment = fragment
            supportFragmentManager
                .beginTransaction()
                .add(mainContentFrameResourceId, transferFragment!!, TAG_TRANSFER_FRAGMENT)
                .commit()
        }
        // Restores the saved size so workerReady skips the fetch for a list that was already
        // loaded; a saved -1 still triggers a new fetch.
        savedInstanceState?.apply { creditorListSize = getInt(DATA_CREDITOR_SIZE) }
    }

    override fun onResume() {
        super.onResume()
        // If the creditor fetch is still running when the activity comes back, for example after
        // rotation, the progress indicator is shown again.
        if (commonTaskWorker.isRunning) {
            showProgressIndicator()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(state.getMenuLayoutId(), menu)
        menuItemCreditor = menu.findItem(R.id.action_payment_creditor)
        // Covers the case where the creditor list finished loading before the menu existed.
        adjustCreditorAction()
        // The null check lets a state's menu leave this item out; the checkbox mirrors the stored
        // preference, which defaults to unchecked.
        menu.findItem(R.id.action_use_creditor_reference)?.apply {
            isChecked = getBoolean(useCreditorReference, false)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Opens the creditor picker; its result comes back in onActivityResult under
        // REQUEST_CODE_CREDITOR.
        if (item.itemId == R.id.action_payment_creditor) {
            startActivityForResult(
                CreditorListActivity.getLauncherIntent(this, CreditorPaymentType.TRANSFER_DK),
                REQUEST_CODE_CREDITOR
            )
            return true
        } else if (item.itemId == R.id.action_pay) {
            // Pay and outbox follow one pattern: isOutbox is set before validation so the fragment
            // knows which path is active. Then, only when validation passes, the menu is locked
            // and progress is shown on the tapped item until a success, failure or cancel callback
            // unlocks it.
            with(transferFragment!!) {
                isOutbox = false
                if (!hasErrors()) {
                    enableMenuItems(false)
                    showMenuProgressIndicator(R.id.action_pay)
                    pay()
                }
            }
            return true
        } else if (item.itemId == R.id.action_outbox) {
            with(transferFragment!!) {
                isOutbox = true
                if (!hasErrors()) {
                    enableMenuItems(false)
                    showMenuProgressIndicator(R.id.action_outbox)
                    startAddToOutbox()
                }
            }
            return true
        } else if (item.itemId == R.id.action_use_creditor_reference) {
            // Flips and stores the preference at once, then lets the fragment recompute its
            // reference field.
            item.isChecked = !item.isChecked
            PreferenceUtils.editPreferences { it.putBoolean(useCreditorReference.name, item.isChecked) }
            transferFragment?.adjustCreditorReference()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The fragment sees every result first, including those the branches below also handle.
        transferFragment!!.onActivityResult(requestCode, resultCode, data)
        // A picked creditor (REQUEST_CODE_CREDITOR with RESULT_OK) fills the form. An accepted
        // clearing choice keeps the menu locked with progress on pay and passes the choice to the
        // fragment. Anything else, such as a cancelled picker, unlocks the menu and the form.
        if (requestCode == REQUEST_CODE_CREDITOR && resultCode == RESULT_OK) {
            transferFragment!!.setTransferData(data!!.getSerializableExtra(CreditorListActivity.DATA_CREDITOR) as CreditorPayment<PaymentResourceCreditorAccount>)
        } else if (requestCode == REQUEST_CODE_CLEARING && resultCode == RESULT_OK) {
            showMenuProgressIndicator(R.id.action_pay)
            enableMenuItems(false)
            transferFragment!!.setClearingType(data!!.extras!!.getSerializable(ClearingQuestionActivity.CLEARING_TYPE) as ClearingChoice?)
        } else {
            hideMenuProgressIndicator()
            enableMenuItems(true)
            transferFragment!!.enableForm(transferFragment!!.view, true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Paired with the getInt read in onCreate.
        outState.putSerializable(DATA_CREDITOR_SIZE, creditorListSize)
    }

    /**
     * Hides the creditor shortcut unless at least one creditor was loaded: a size of 3 shows it,
     * while 0 or -1 hides it.
     */
    private fun adjustCreditorAction() {
        if (menuItemCreditor != null) {
            menuItemCreditor!!.isVisible = creditorListSize > 0
        }
    }

    /**
     * Availability follows the service configuration's transfer flag.
     */
    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean =
        configuration.isTransfer

    /**
     * Enums other than Page are ignored, because only a Page can be passed to the wizard launcher.
     */
    override fun onEditTransfer(transfer: PaymentTransfer, page: Enum<*>) {
        if(page is Page){
            // Wizard result uses request code REQUEST_CODE_TRANSFER, which none of the branches in
            // onActivityResult match, so it falls through to unlocking the form.
            startActivityForResult(
                state.getLauncherIntent(
                    this,
                    TransferViewModel.getTransferViewModel(transfer),
                    page
                ),
                AbstractTransferFragment.REQUEST_CODE_TRANSFER
            )
        }
    }

    /**
     * Shows a fixed outbox confirmation, clears the form and unlocks the menu.
     */
    override fun onPaymentOrTransferToOutboxSucceeded(messageResourceId: Int) {
        DefaultToast.makeText(
            this,
            R.string.transfer_toOutbox_label,
            Toast.LENGTH_LONG
        ).show()
        transferFragment!!.resetDataSet()
        hideMenuProgressIndicator()
        enableMenuItems(true)
    }

    override fun onPaymentOrTransferFromOutboxSucceeded() {
        hideMenuProgressIndicator()
        enableMenuItems(true)
    }

    /**
     * Deleting from the outbox ends like a completed outbox payment: progress is hidden and the
     * menu unlocked.
     */
    override fun onDeletionFromOutboxSucceeded() {
        onPaymentOrTransferFromOutboxSucceeded()
    }

    /**
     * A failure only unlocks the menu; the form data stays.
     */
    override fun onFailed() {
        hideMenuProgressIndicator()
        enableMenuItems(true)
    }


    override fun isSecure(): Boolean {
        return true
    }


    /**
     * The answer arrives in onActivityResult under REQUEST_CODE_CLEARING.
     */
    override fun clearingQuestionCalled(apiExceptionType: SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType) {
        startActivityForResult(
            ClearingQuestionActivity.getLauncherIntent(
                this,
                apiExceptionType
            ),
            REQUEST_CODE_CLEARING
        )
    }

    /**
     * Accepting the dialog routes through questionOk with REQUEST_CODE_CONFIRM_DIALOG, which calls
     * pay(true).
     */
    override fun transferConfirmationNeeded(confirmationText: String) {
        GenericDialog.newConfirmationWithStringInstance(
            getString(
                R.string.transfer_confirmTransfer_title
            ),
            confirmationText,
            REQUEST_CODE_CONFIRM_DIALOG
        ).show(supportFragmentManager, TAG_CONFIRM_DIAGLOG_FRAGMENT)
    }

    override fun duplicateConfirmationNeeded(confirmationText: String, isOutbox: Boolean) {
        // Only the request code tells questionOk whether to continue a direct payment or an outbox
        // add once the duplicate is confirmed.
        val requestCode =
            if (isOutbox) REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG else REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG

        GenericDialog.newConfirmationWithStringInstance(
            getString(
                R.string.transfer_duplicateConfirmationNeeded_warning_title
            ),
            confirmationText,
            requestCode
        ).show(supportFragmentManager, TAG_CONFIRM_DIAGLOG_FRAGMENT)

    }

    /**
     * Codes not issued by this activity go to the superclass.
     */
    override fun questionOk(requestCode: Int) {

        when (requestCode) {
            REQUEST_CODE_CONFIRM_DIALOG -> {
                transferFragment!!.pay(true)
            }
            REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG -> {
                transferFragment!!.duplicateConfirmedPay()
            }
            REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG -> {
                transferFragment!!.duplicateConfirmed()
            }
            else -> super.questionOk(requestCode)

        }
    }

    override fun questionCancelled(requestCode: Int) {

        // Any cancelled transfer confirmation returns the form to editing and unlocks the menu;
        // duplicate cancellations also notify the fragment below.
        if (requestCode == REQUEST_CODE_CONFIRM_DIALOG || requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG
            || requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG
        ) {
            transferFragment!!.edit()
            hideMenuProgressIndicator()
            enableMenuItems(true)
        }
        if (requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG || requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG) {
            transferFragment!!.duplicateConfirmationCancelled()
        }
    }

    /**
     * This screen provides no outbox details and returns null for every key.
     */
    override fun getDetails(entityKey: Any): OutboxPaymentDetailsTransfer? {
        return null
    }

    override fun onEditCreditor(creditorId: Long, paymentId: Long, creditorName: String, focusCreditorName: Boolean) {
        // Nothing to do here
    }

    override fun onSaveCreditor(creditorId: Long, paymentId: Long, creditorName: String) {
        // Nothing to do here
    }

    override fun reloadWithNavigationDrawer(): Boolean {
        return true
    }

    /**
     * Fetches only while the size is -1, so a restored or already loaded count skips the request,
     * while an earlier empty result is fetched again.
     */
    override fun workerReady() {
        if (creditorListSize == -1) {
            commonTaskWorker.execute(object : CommonTaskWorker.Executor<Array<CreditorListTransfer>> {
                override fun execute(listener: AbstractResponseListener<Array<CreditorListTransfer>?>) {
                    // The progress bar stays up until done() hides it.
                    showProgressBar()
                    // The result and done() reach the outer listener when the request ends.
                    getCreditorTransferList(
                        object : AbstractResponseListener<Array<CreditorListTransfer>?>(listener.activityProvider) {
                            override fun success(result: Array<CreditorListTransfer>?) {
                                listener.success(result)
                            }

                            override fun done() {
                                listener.done()
                            }

                            // Cancellation is forwarded too, so the worker's listener sees the
                            // inner request's success, done and cancel.
                            override fun cancel() {
                                listener.cancel()
                            }

                            override fun error(networkException: NetworkError, result: Array<CreditorListTransfer>?) {
                            }
                        })
                }
            })
        }
    }

    override fun success(result: Array<CreditorListTransfer>?) {
        // Null and empty both collapse to -1: null or zero creditors give -1, and 4 creditors give
        // 4.
        creditorListSize = if (result == null || result.isEmpty()) -1 else result.size
    }

    override fun error(networkException: NetworkError, result: Array<CreditorListTransfer>?) {
    }

    /**
     * Applies the fetched size to the menu item and hides the progress shown for the fetch.
     */
    override fun done() {
        adjustCreditorAction()
        hideProgressIndicator()
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    companion object {

        /**
         * Codes shared by startActivityForResult and the confirmation dialogs. They must stay
         * distinct because onActivityResult, questionOk and questionCancelled branch on them
         * alone.
         */
        private const val REQUEST_CODE_CREDITOR = 12
        private const val REQUEST_CODE_CLEARING = 13
        private const val REQUEST_CODE_CONFIRM_DIALOG = 14
        private const val REQUEST_CODE_CONFIRM_DUPLICATE_DIALOG = 15
        private const val REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG = 16

        /**
         * Keys are prefixed with the class name to keep them apart from the extras and tags of
         * other components.
         */
        private val DATA_CREDITOR_SIZE = TransferActivity::class.java.name + "CreditorSize"
        private val DATA_ACCOUNT_NO = TransferActivity::class.java.name + "AccountNo"

        private val TAG_TRANSFER_FRAGMENT = TransferActivity::class.java.name + "TransferTag"
        private val TAG_CONFIRM_DIAGLOG_FRAGMENT = TransferActivity::class.java.name + "ConfirmDialogTag"

        @JvmOverloads
        fun getLauncherIntent(context: Context, accountNo: AccountImpl? = null): Intent {
            val intent = Intent(context, TransferActivity::class.java)
            accountNo?.let { intent.putExtra(DATA_ACCOUNT_NO, it) }
            return intent
        }
    }
}
