/*
 * Mobile-phone payment resource holding a name and a phone number.
 */
package dk.daldelia.android.account.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import dk.daldelia.android.model.PhoneNo

class PaymentResourceMobile : PaymentResource() {

    /**
     * Overridden so the type can be set from JSON but is never written. It stays null until a
     * caller or deserialization sets it.
     */
    @get:JsonIgnore
    @set:JsonProperty
    override var paymentResourceType: PaymentResourceType? = null

    var name: String? = null

    var mobile: PhoneNo? = null

    companion object { private const val serialVersionUID = 1L }
}
