/*
 * Response wrapper holding one optional favorites object, null until set.
 */
package dk.daldelia.android.account.model

class MobileFavoriteAccountsResponse {
    var mobileFavorites: IMobileFavorites? = null
}
