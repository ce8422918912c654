package dk.daldelia.android.account.model

import dk.daldelia.android.model.RestApiModel

/**
 * Request Model for fetching Accounts By Account Properties filters.
 */
class AccountPropertiesFilter(var includeCreditAccounts: Boolean, var includeDebitAccounts: Boolean, var includeLoans: Boolean, var onlyFavorites: Boolean, var onlyQueryable: Boolean) : RestApiModel {

    companion object {
        private const val serialVersionUID = 1L
    }
}
