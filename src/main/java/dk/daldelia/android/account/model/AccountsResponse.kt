/*
 * Holds the deserialized account list, which may contain null entries, and serves filtered views
 * of it. Each view getter scans the list on its first call and caches the array it builds. Later
 * calls return that cached array, so list changes made after it, such as by sortList, do not show
 * in it. getAllCreditableAccounts joins the credit and loan views. sortList reorders the list in
 * place using the id order from AccountService.
 */
package dk.daldelia.android.account.model

import com.fasterxml.jackson.annotation.JsonIgnore

import dk.daldelia.android.account.service.AccountService
import dk.daldelia.android.model.RestApiModel

class AccountsResponse : ArrayList<AccountImpl?>(), RestApiModel {

    private var allCreditableAccounts: Array<AccountImpl>? = null

    private var debetAccounts: Array<AccountImpl>? = null

    private var creditAccounts: Array<AccountImpl>? = null

    private var loans: Array<AccountImpl>? = null

    /**
     * Null entries are skipped. An account whose properties are null has isDebetAccount false, so
     * it never appears here.
     */
    @Synchronized
    fun getDebetAccounts(): Array<AccountImpl>? {
        if (debetAccounts == null) {
            val list = ArrayList<AccountImpl>()
            for (a in this) {
                if (a != null && a.isDebetAccount) list.add(a)
            }
            debetAccounts = list.toTypedArray()
        }

        return debetAccounts
    }

    fun getCreditAccounts(): Array<AccountImpl>? {
        if (creditAccounts == null) {
            val list = ArrayList<AccountImpl>()
            for (a in this) {
                if (a != null && a.isCreditAccount) {
                    list.add(a)
                }
            }
            creditAccounts = list.toTypedArray()
        }
        return creditAccounts
    }

    @Synchronized
    fun getLoans(): Array<AccountImpl>? {
        if (loans == null) {
            val list = ArrayList<AccountImpl>()
            for (a in this) {
                if (a != null && a.isLoan) {
                    list.add(a)
                }
            }
            loans = list.toTypedArray()
        }
        return loans
    }

    @JsonIgnore
    fun getAllCreditableAccounts(): Array<AccountImpl>? {
        if (allCreditableAccounts == null) {
            // Credit accounts come first, then loans. An account that is both creditable and a
            // loan appears twice.
            allCreditableAccounts = joinAccount(getCreditAccounts(), getLoans())
        }
        return allCreditableAccounts
    }

    /**
     * Method creates new AccountsResponse with the stored account list order, adds the
     * accounts not in that order after them and replaces origin list with aggregated one
     */
    fun sortList() {
        // Example: with order [B, A] and list [A, C, B], B and then A are moved into accounts,
        // leaving [C]. C is appended, and the list becomes [B, A, C]. When order is null, nothing
        // changes.
        val accounts = AccountsResponse()
        val order = AccountService.accountListOrder

        if (order != null) {
            for (id in order) {
                for (i in 0..size - 1) {
                    if (get(i)?.id == id) {
                        accounts.add(get(i))
                        // Removing the match shrinks the list, so the inner loop must break at
                        // once. This also keeps later ids from matching an account that has
                        // already been moved.
                        this.removeAt(i)
                        break
                    }
                }
            }

            // Adds the remaining accounts that are not in the order
            if (size > 0) {
                // These are the accounts whose ids were not in the order. They keep their existing
                // relative order at the end.
                accounts.addAll(this)
                removeAll(this)
            }

            this.addAll(accounts)
        }
    }

    fun getAccounts(): Array<AccountImpl?> {
        return toTypedArray()
    }

    @JsonIgnore
    private fun joinAccount(vararg array: Array<AccountImpl>?): Array<AccountImpl> {
        val answer = ArrayList<AccountImpl>()
        val filtered = array.filterNotNull()
        filtered.forEach {
            val innerFilter = it.filterNotNull()
            answer.addAll(innerFilter)
        }
        return answer.toTypedArray()
    }

    @JsonIgnore
    private fun getTotalLength(vararg array: Array<AccountImpl>?): Int {
        var totalLength = 0
        array.forEach {
            it?.let {
                totalLength += it.size
            }
        }
        return totalLength
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
