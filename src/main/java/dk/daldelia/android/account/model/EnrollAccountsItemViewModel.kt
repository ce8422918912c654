/*
 * Serializable list item pairing an optional account with a mutable selection flag.
 */
package dk.daldelia.android.account.model

import java.io.Serializable

class EnrollAccountsItemViewModel(var account: AccountBase?, var isSelected: Boolean) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
