/*
 * Base model for a payment endpoint, holding a type tag, an id and a message.
 */
package dk.daldelia.android.account.model

import android.text.TextUtils
import dk.daldelia.android.model.RestApiModel

open class PaymentResource : RestApiModel {

    open var paymentResourceType: PaymentResourceType? = null
    var id: String? = null
    /**
     * The getter turns empty text into null, so readers see either null or a non-empty message.
     */
    var message: String? = null
        get() = if (TextUtils.isEmpty(field)) null else field

    companion object {
        private const val serialVersionUID = 1L
    }
}
