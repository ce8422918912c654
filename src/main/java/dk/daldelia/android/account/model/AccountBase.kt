/*
 * Basic account fields shared by account types, with the null name and type read back as empty
 * strings.
 */
package dk.daldelia.android.account.model

import com.fasterxml.jackson.annotation.JsonIgnore

import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.model.RestApiModel
import dk.daldelia.android.model.enumeration.CurrencyType

open class AccountBase : RestApiModel {

    var id: String? = null
    var localizedAccountId: String? = null
    var type: String? = null
        get() = field ?: ""
    var name: String? = null
    var currency: CurrencyType? = null
    var entityKey: EntityKey? = null

    /**
     * Marked ignored so Jackson does not treat it as a serialized ownName property.
     */
    @JsonIgnore
    fun getOwnName(): String = name ?: ""
}
