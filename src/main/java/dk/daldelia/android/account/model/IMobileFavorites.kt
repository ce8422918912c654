/*
 * Serializable favorites contract: list the accounts, report whether the set is full, give a
 * modified() value, and query or toggle one account's favorite status.
 */
package dk.daldelia.android.account.model

import java.io.Serializable

interface IMobileFavorites : Serializable {
    fun getAccounts(): MutableList<Account?>?

    val isFull: Boolean

    fun modified(): Long

    fun isFavorite(account: Account?): Boolean

    fun setFavorite(account: Account?, favorite: Boolean)
}
