/*
 * Shows one checkbox that turns a message-service subscription on or off, with wording chosen by
 * the subscription's event type. setupInputFields attaches the checkbox listener, ticks the box,
 * fills in the texts and disables the box when the action list lacks the event type. The checkbox
 * state controls the save button through that listener. When the box is ticked, save hands the
 * subscription to the base class; when it is unticked, save deletes an existing subscription or
 * only reports back for a new one. The hosting activity must implement Callback, which receives
 * onSaved or onDeleted.
 */
package dk.daldelia.android.messageservice

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import dk.daldelia.android.AbstractTransactionResponseListener
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.OtpListenerNotificationDomainState
import dk.daldelia.android.account.model.AccountBase
import dk.daldelia.android.messageservice.model.Action
import dk.daldelia.android.messageservice.model.MessageServiceEventType
import dk.daldelia.android.messageservice.model.MessageServiceSubscription
import dk.daldelia.android.messageservice.service.MessageService
import dk.daldelia.android.model.StatusMessage

/**
 * @suppress
 */
class MessageServiceFormCommunicationFragment : AbstractMessageServiceFormFragment() {
    /**
     * Assigned in setupInputFields. The listener, save and the text helpers read it with !!, so
     * they depend on that setup having run.
     */
    private var mCheckboxView: CheckBox? = null
    private var mCheckboxDescriptionView: TextView? = null

    override fun clearErrors() {
        // Do nothings
    }

    override fun hasErrors(): Boolean = false


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws ClassCastException if the activity does not implement Callback. The delete and
        // new-subscription paths of save report through this reference.
        callback = activity as Callback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.message_service_form_communication_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The options menu is offered only for a subscription that already has an entity key.
        setHasOptionsMenu(this.subscription!!.entityKey != null)

        // A new subscription can be saved at once, without toggling the checkbox first.
        if (this.isNew) {
            enableSaveButton()
        }

    }

    override fun getTitle(): String = getString(R.string.notification_communication_title)

    override fun setupInputFields() {
        mCheckboxDescriptionView = findViewById(R.id.checkboxDescription) as TextView

        mCheckboxView = findViewById(R.id.checkbox) as CheckBox
        // Without an entity key, ticking enables save and unticking disables it. With a key the
        // logic is reversed, so only unticking enables save, and that leads save to delete. The
        // fee notice is refreshed after each change.
        mCheckboxView!!.setOnCheckedChangeListener { _, isChecked: Boolean ->
            if (this.subscription!!.entityKey == null) {
                if (isChecked) {
                    enableSaveButton()
                } else {
                    disableSaveButton()
                }
            } else {
                if (isChecked) {
                    disableSaveButton()
                } else
                    enableSaveButton()
            }

            this.updateFeeNotice()
        }
        // This is set after the listener is attached. If the box starts unticked, the change runs
        // the listener and sets the first save-button state.
        mCheckboxView!!.isChecked = true

        setupText()
        adjustFieldsBasedOnAvailableActions()
    }

    override fun save() {
        // Ignores repeated saves while a request is in progress.
        if (this.isRunning) {
            return
        }

        if (mCheckboxView!!.isChecked) {
            // A subscription without a contact gets pushContact before the base class saves it.
            if (subscription!!.contact == null) {
                subscription!!.contact = pushContact
            }

            super.save()
        } else {
            //Let's delete
            if (!isNew) {
                // The progress indicator shown here is hidden again in the listener's done
                // callback.
                runAndShowProgressIndicator()
                MessageService.deleteSubscription(object: AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.NOTIFICATION) {
                    override fun success(result: StatusMessage) {
                        DefaultToast.showShortToast(R.string.notification_deleted_label)
                        callback!!.onDeleted()
                    }

                    override fun done() {
                        stopAndHideProgressIndicator()
                    }
                }, this.subscription)
            } else {
                //If it's new, just go back.
                callback!!.onSaved()
            }
        }
    }

    private fun setupText() {
        // An event type other than LETTER or SECURE_MESSAGE shows an error toast and leaves both
        // texts as the layout set them.
        when (this.subscription!!.eventType) {
            MessageServiceEventType.LETTER -> {
                mCheckboxDescriptionView!!.setText(R.string.notification_documents_description_label)
                mCheckboxView!!.setText(R.string.notification_documents_label)
            }

            MessageServiceEventType.SECURE_MESSAGE -> {
                mCheckboxDescriptionView!!.setText(R.string.notification_secure_description_label)
                mCheckboxView!!.setText(R.string.notification_secure_label)
            }

            else -> DefaultToast.showShortToast(R.string.notification_error_invalid_type)
        }
    }

    private fun adjustFieldsBasedOnAvailableActions() {
        // The checkbox is disabled only when the subscription's own event type is missing from the
        // action list. Nothing here enables it again.
        if (this.subscription!!.eventType == MessageServiceEventType.LETTER) {
            if (!isTypeInActionList(MessageServiceEventType.LETTER)) {
                mCheckboxView!!.isEnabled = false
            }
        }

        if (this.subscription!!.eventType == MessageServiceEventType.SECURE_MESSAGE) {
            if (!isTypeInActionList(MessageServiceEventType.SECURE_MESSAGE)) {
                mCheckboxView!!.isEnabled = false
            }
        }
    }

    override fun setupTextWatchers() {
        // Do nothing
    }

    companion object {
        /**
         * Any of the three values may be null. They are stored as serializable arguments under the
         * base class's keys, so they are kept when the fragment is recreated.
         */
        fun newInstance(
            messageServiceSubscription: MessageServiceSubscription?,
            actions: ArrayList<Action>?,
            feeAccount: AccountBase?
        ): AbstractMessageServiceFormFragment {

            val f = MessageServiceFormCommunicationFragment()

            val args = Bundle()
            args.putSerializable(DATA_SUBSCRIPTION, messageServiceSubscription)
            args.putSerializable(DATA_ACTIONS, actions)
            args.putSerializable(DATA_FEE_ACCOUNT, feeAccount)
            f.arguments = args

            return f
        }

    }

}
