package dk.daldelia.android.account.model

import java.io.Serializable

/***
 * Wrapper class to ease UI display of list items. By adding one extra field.
 */

class FavoriteAccountsItemViewModel @JvmOverloads constructor(var type: Int, var text: String?, var account: Account? = null, var isSelected: Boolean = false) : Serializable
