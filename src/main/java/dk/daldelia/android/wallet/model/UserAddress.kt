/*
 * Holds a name, address lines, region, postal code, country code and phone number as eight
 * nullable strings, each defaulting to null so any subset can be passed by name.
 */
package dk.daldelia.android.wallet.model

import dk.daldelia.android.model.RestApiModel

data class UserAddress(
    var name: String? = null,
    var address1: String? = null,
    var address2: String? = null,
    var locality: String? = null,
    var administrativeArea: String? = null,
    var postalCode: String? = null,
    var countryCode: String? = null,
    var phoneNumber: String? = null
) : RestApiModel
