/*
 * Enumerates the eleven kinds of event a message-service subscription can react to and maps each
 * one to a display label from the app's string resources. toString is not overridden, so text
 * conversion gives the constant name, not the label.
 */
package dk.daldelia.android.messageservice.model

import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.messageservice.R

enum class MessageServiceEventType {
    ECARD,
    LETTER,
    BALANCE,
    BALANCE_LESS_THAN,
    BALANCE_GRT_THAN,
    DEPOSIT_GRT_THAN,
    PAYMENT_GRT_THAN,
    EXPRESS_PAYMENT,
    INCOMPLETE_PAYMENT,
    EXPRES_TRANSFER_STATUS,
    SECURE_MESSAGE;

    /**
     * Unlike FrequencyType, this is a computed getter. Each read calls getString again and
     * reflects the current resources, and the application is needed only when the label is read,
     * not when the enum loads. The when must cover every constant, so a new constant without a
     * branch fails to compile.
     */
    val label: String
        get() = when (this) {
            ECARD -> MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_ecard)
            LETTER -> MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_letter_from_bank)
            BALANCE -> MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_balance)
            BALANCE_LESS_THAN -> MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_balance_less_than)
            BALANCE_GRT_THAN -> MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_balance_greater_than)
            DEPOSIT_GRT_THAN -> MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_deposit_greater_than)
            PAYMENT_GRT_THAN -> MobilebankApplication.getMobilbankApplication().getString(R.string.notification_payment_type_payment_greaterthan_label)
            EXPRESS_PAYMENT -> MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_express_payment)
            INCOMPLETE_PAYMENT -> MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_incomplete_payment)
            EXPRES_TRANSFER_STATUS -> MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_express_transfer_status)
            SECURE_MESSAGE -> MobilebankApplication.getMobilbankApplication().getString(R.string.notification_event_type_label_secure_message)
        }
}
