/*
 * Lists the contact channels, each carrying a short display label.
 */
package dk.daldelia.android.messageservice.model

enum class ContactType(val label: String) {
    EMAIL("Email"), MOBILE("Sms"), APP("Notification")
}
