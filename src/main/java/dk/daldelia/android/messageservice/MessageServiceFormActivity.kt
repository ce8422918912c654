/*
 * Shows one message-service subscription form, picked by event type, and can lay an account picker
 * over it. Launch intents carry either an event type for a new subscription or an existing
 * subscription, plus actions and a fee account, all as Serializable extras that private getters
 * read back. onCreate adds the matching form under TAG_ACTIVE_FRAGMENT unless one was restored.
 * showAccountFragment hides the form and adds the picker under the same tag, and
 * closeSupportFragment removes the picker and shows the form again.
 * abstractMessageServiceFormFragment remembers the hidden form, so showAccountFragment (or a
 * restore) must set it before onAccountSelected or closeSupportFragment use it.
 */
package dk.daldelia.android.messageservice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.account.model.AccountBase
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.messageservice.model.Action
import dk.daldelia.android.messageservice.model.MessageServiceEventType
import dk.daldelia.android.messageservice.model.MessageServiceSubscription
import dk.daldelia.android.model.login.ServiceConfiguration

class MessageServiceFormActivity : AbstractSignActivity(), MessageServiceFormAccountFragment.Callback {

    companion object {
        /**
         * Each key is prefixed with the class name so it cannot clash with extras that use the
         * same short name.
         */
        private val DATA_MESSAGE_SERVICE_TYPE = MessageServiceFormActivity::class.java.name + ".DATA_MESSAGE_SERVICE_TYPE"
        private val DATA_MESSAGE_SERVICE_SUBSCRIPTION = MessageServiceFormActivity::class.java.name + ".DATA_MESSAGE_SERVICE_SUBSCRIPTION"
        private val DATA_MESSAGE_SERVICE_ACTIONS = MessageServiceFormActivity::class.java.name + ".DATA_MESSAGE_SERVICE_ACTIONS"
        private val DATA_MESSAGE_SERVICE_FEE_ACCOUNT = MessageServiceFormActivity::class.java.name + ".DATA_MESSAGE_SERVICE_FEE_ACCOUNT"

        /**
         * The form and the picker share this tag, so a lookup by it finds whichever of them is the
         * active fragment at that moment.
         */
        private val TAG_ACTIVE_FRAGMENT = MessageServiceFormActivity::class.java.name + "TAG_ACTIVE_FRAGMENT"

        /**
         * These request codes separate the delete confirmation in questionOk from the fee-account
         * result in onActivityResult.
         */
        private val REQUEST_CODE_DELETE_NOTIFICATION = 600
        private val REQUEST_CODE_SET_FEE_ACCOUNT = 601

        /**
         * Used for a new subscription: only the event-type extra is set, so onCreate builds a
         * blank subscription of that type.
         */
        fun getLauncherIntent(context: Context?, messageServiceEventType: MessageServiceEventType?, actions: ArrayList<Action>?, feeAccount: AccountBase?): Intent {
            val intent = Intent(context, MessageServiceFormActivity::class.java)
            intent.putExtra(DATA_MESSAGE_SERVICE_TYPE, messageServiceEventType)
            intent.putExtra(DATA_MESSAGE_SERVICE_ACTIONS, actions)
            intent.putExtra(DATA_MESSAGE_SERVICE_FEE_ACCOUNT, feeAccount)
            return intent
        }

        /**
         * Used to edit an existing subscription: its eventType chooses the form, and a type extra
         * is not needed.
         */
        fun getLauncherIntent(context: Context?, messageServiceSubscription: MessageServiceSubscription?, actions: ArrayList<Action>?, feeAccount: AccountBase?): Intent {
            val intent = Intent(context, MessageServiceFormActivity::class.java)
            intent.putExtra(DATA_MESSAGE_SERVICE_SUBSCRIPTION, messageServiceSubscription)
            intent.putExtra(DATA_MESSAGE_SERVICE_ACTIONS, actions)
            intent.putExtra(DATA_MESSAGE_SERVICE_FEE_ACCOUNT, feeAccount)
            return intent
        }
    }

    /**
     * Holds the hidden form while the picker is shown; it stays null until showAccountFragment
     * runs or a restored picker is found.
     */
    private var abstractMessageServiceFormFragment: AbstractMessageServiceFormFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setup fragment
        val manager = supportFragmentManager
        // After recreation the fragment manager has already restored the fragment, so this lookup
        // stops a second copy from being added.
        var messageServiceFragment = manager.findFragmentByTag(TAG_ACTIVE_FRAGMENT)
        if (messageServiceFragment == null) {
            // When both extras are present, the subscription wins over the bare event type.
            if (getSubscription() != null) {
                messageServiceFragment = getFragmentInstance(getSubscription()?.eventType)
            } else if (getMessageServiceEventType() != null) {
                messageServiceFragment = getFragmentInstance(getMessageServiceEventType())
            } else {
                // error
                errorMessage(R.string.notification_error_missing_parameter)
            }

            // The fragment is null when neither extra was given or the type is unsupported;
            // errorMessage has then shown a toast, and the activity finishes without adding a
            // fragment.
            if (messageServiceFragment != null) {
                manager.beginTransaction()
                        .add(mainContentFrameResourceId, messageServiceFragment, TAG_ACTIVE_FRAGMENT)
                        .commit()
            } else {
                finish()
            }
        } else if (messageServiceFragment is MessageServiceFormAccountFragment) {
            // The picker was restored over the hidden form, which closeSupportFragment shows again.
            abstractMessageServiceFormFragment = manager.fragments.filterIsInstance<AbstractMessageServiceFormFragment>().firstOrNull()
        }
    }

    override fun getTitleId(): Int {
        return R.string.notification_title
    }

    override fun onBackPressed() {
        // Back first closes an open picker and only falls through to the default handling when no
        // picker is showing.
        if (!closeSupportFragment()) {
            super.onBackPressed()
        }
    }


    // callbacks

    override fun onAccountFieldTouched(accountId: String?) {
        // accountId is ignored: the picker always opens with an empty id and the all account type.
        showAccountFragment()
    }

    override fun onAccountSelected(account: AccountImpl?) {
        // Only balance and payment forms take an account; for other forms the selection is
        // dropped, but the picker still closes.
        if (abstractMessageServiceFormFragment is MessageServiceFormBalanceFragment) {
            (abstractMessageServiceFormFragment as MessageServiceFormBalanceFragment).updateAccountField(account as AccountBase)
        } else if (abstractMessageServiceFormFragment is MessageServiceFormPaymentFragment) {
            (abstractMessageServiceFormFragment as MessageServiceFormPaymentFragment).updateAccountField(account as AccountBase)
        }
        closeSupportFragment()
    }

    override fun onFragmentShown(fragment: AbstractMessageServiceFormFragment?) {
        // A null fragment throws here.
        setSubtitle(fragment!!.getTitle())
    }

    override fun onSaved() {
        finish()
    }

    override fun onDeleted() {
        finish()
    }

    override fun showConfirmDeletionDialog() {
        showConfirmationDialog(R.string.notification_confirm_deletion_title, R.string.notofication_confirm_deletion_label, REQUEST_CODE_DELETE_NOTIFICATION)
    }

    /**
     * Only the delete confirmation is handled here, by asking the active form to delete; every
     * other request code goes to the superclass.
     */
    override fun questionOk(requestCode: Int) {
        if (requestCode == REQUEST_CODE_DELETE_NOTIFICATION) {
            val fragment = getFragment()
            fragment!!.delete()
        } else {
            super.questionOk(requestCode)
        }
    }

    override fun questionCancelled(requestCode: Int) {
        super.questionCancelled(requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A RESULT_OK from the fee-account screen means a fee account was set, so the form's
        // button for choosing one is hidden; if no form is found, nothing happens.
        if (requestCode == REQUEST_CODE_SET_FEE_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                val fragment = getFragment()
                if (fragment != null) {
                    fragment.hideFeeAccountButton()
                }
            }
        }
    }

    override fun showSelectFeeAccount() {
        // The fee-account screen is always launched with null as its second argument.
        startActivityForResult(MessageServiceFeeAccountActivity.getLauncherIntent(this, null), REQUEST_CODE_SET_FEE_ACCOUNT)
    }

    /**
     * Example: BALANCE_LESS_THAN with no subscription extra gives a new MessageServiceSubscription
     * of that type in a balance form. ECARD, or any unlisted type, shows the invalid-type toast,
     * finishes the activity and returns null.
     */
    private fun getFragmentInstance(type: MessageServiceEventType?): AbstractMessageServiceFormFragment? {
        var messageServiceFragment: AbstractMessageServiceFormFragment? = null
        // An existing subscription is passed through unchanged; only a new one gets its eventType
        // set from type.
        var messageServiceSubscription: MessageServiceSubscription? = getSubscription()
        if (messageServiceSubscription == null) {
            messageServiceSubscription = MessageServiceSubscription()
            messageServiceSubscription.eventType = type
        }
        when (type) {
            MessageServiceEventType.LETTER, MessageServiceEventType.SECURE_MESSAGE -> messageServiceFragment = MessageServiceFormCommunicationFragment.newInstance(messageServiceSubscription, getActions(), getFeeAccount())
            MessageServiceEventType.BALANCE, MessageServiceEventType.BALANCE_GRT_THAN, MessageServiceEventType.BALANCE_LESS_THAN -> messageServiceFragment = MessageServiceFormBalanceFragment.newInstance(messageServiceSubscription, getActions(), getFeeAccount())
            MessageServiceEventType.DEPOSIT_GRT_THAN, MessageServiceEventType.EXPRES_TRANSFER_STATUS, MessageServiceEventType.INCOMPLETE_PAYMENT, MessageServiceEventType.PAYMENT_GRT_THAN -> messageServiceFragment = MessageServiceFormPaymentFragment.newInstance(messageServiceSubscription, getActions(), getFeeAccount())
            MessageServiceEventType.ECARD, MessageServiceEventType.EXPRESS_PAYMENT -> errorMessage(R.string.notification_error_invalid_type)
            else -> errorMessage(R.string.notification_error_invalid_type)
        }
        return messageServiceFragment
    }

    private fun getFragment(): AbstractMessageServiceFormFragment? {
        // The nullable cast returns null when no fragment has the tag.
        return supportFragmentManager.findFragmentByTag(TAG_ACTIVE_FRAGMENT) as AbstractMessageServiceFormFragment?
    }


    // internal methods

    private fun showAccountFragment() {
        val manager = supportFragmentManager
        // At this point only the form is under the tag, so this lookup captures it; the !! below
        // throws if no form is present.
        abstractMessageServiceFormFragment = manager.findFragmentByTag(TAG_ACTIVE_FRAGMENT) as AbstractMessageServiceFormFragment?
        val transaction = manager.beginTransaction()
        transaction.hide(abstractMessageServiceFormFragment!!)
        // The picker reuses the shared tag, so later lookups find it instead of the hidden form.
        transaction.add(mainContentFrameResourceId, MessageServiceFormAccountFragment.newInstance("", MessageServiceFormAccountFragment.AccountType.all), TAG_ACTIVE_FRAGMENT)
        transaction.commit()
    }

    private fun closeSupportFragment(): Boolean {
        val manager = supportFragmentManager
        val fragment = manager.findFragmentByTag(TAG_ACTIVE_FRAGMENT)
        // The contains check requires the tagged fragment to be currently added to the manager
        // before it is treated as the picker.
        if (fragment != null && manager.fragments.contains(fragment)) {
            if (fragment is MessageServiceFormAccountFragment) {
                val transaction = manager.beginTransaction()
                transaction.remove(fragment)
                transaction.show(abstractMessageServiceFormFragment!!)
                transaction.commit()
                // The subtitle is set back to the form's own title once the picker is gone.
                setSubtitle(abstractMessageServiceFormFragment!!.getTitle())
                return true
            }
        }
        // Returning false tells onBackPressed to use the default back behaviour.
        return false
    }

    private fun getMessageServiceEventType(): MessageServiceEventType? {
        val b = intent.extras
        // A missing extras bundle or key yields null; a value of another type makes the cast
        // throw.
        return if (b != null) b.getSerializable(DATA_MESSAGE_SERVICE_TYPE) as MessageServiceEventType? else null
    }

    private fun getSubscription(): MessageServiceSubscription? {
        val b = intent.extras
        return if (b != null) b.getSerializable(DATA_MESSAGE_SERVICE_SUBSCRIPTION) as MessageServiceSubscription? else null
    }

    private fun getActions(): ArrayList<Action>? {
        val b = intent.extras
        // The list cast is unchecked, so the element type is not verified here.
        return if (b != null) b.getSerializable(DATA_MESSAGE_SERVICE_ACTIONS) as ArrayList<Action>? else null
    }

    private fun getFeeAccount(): AccountBase? {
        val b = intent.extras
        return if (b != null) b.getSerializable(DATA_MESSAGE_SERVICE_FEE_ACCOUNT) as AccountBase? else null
    }

    /**
     * The toast is shown before finish, and the caller keeps running after this returns.
     */
    private fun errorMessage(id: Int) {
        DefaultToast.showShortToast(id)
        finish()
    }

    /**
     * Hook from the base activity: this screen reports itself available whatever the configuration
     * holds.
     */
    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return true
    }

    /**
     * Hook from the base activity: this screen always reports itself as not secure.
     */
    override fun isSecure(): Boolean {
        return false
    }

    /**
     * Hook from the base activity: the up arrow is always shown in the action bar.
     */
    override fun showActionbarUp(): Boolean {
        return true
    }
}
