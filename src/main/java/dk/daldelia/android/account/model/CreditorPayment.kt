/*
 * Payment variant carrying creditor fields, from which it builds a display name.
 */
package dk.daldelia.android.account.model

import android.text.TextUtils

class CreditorPayment<T : PaymentResource> : Payment<T>() {

    var creditorId: Long? = null
    var creditorName: String? = null
    var creditorPaymentId: Long? = null
    var description: String? = null

    /**
     * For example, creditorName Power and description March give "Power (March)". An empty
     * description, or one equal to the name, gives creditorName alone, which may be null.
     */
    val name: String?
        get() = if (creditorName != description && !TextUtils.isEmpty(description))
            String.format("%s (%s)", creditorName, description)
        else
            creditorName

    override fun toString(): String {
        // Empty when description is null.
        return description ?: ""
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
