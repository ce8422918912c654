/*
 * Chooses which amounts an account row shows and how: the available amount is primary and the
 * account amount secondary. Every method dereferences account with !!, so a null account throws.
 */
package dk.daldelia.android.account

import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.model.Amount

class NOAmountPreferences : AmountPreferences {
    override fun isPrimaryAmountPositive(account: Account?): Boolean {
        val availableAmount = account!!.availableAmount
        // Zero counts as positive, so a balance of 0.00 gives true.
        return availableAmount!!.value >= 0
    }

    override fun isSecondaryAmountPositive(account: Account?): Boolean {
        // When available amount is not shown, the secondary value is reported as positive
        // regardless of its sign.
        return if (account!!.isShowAvailableAmount) {
            account.amount!!.value >= 0
        } else {
            true
        }
    }

    override fun getPrimaryAmount(account: Account?): Amount? {
        return account!!.availableAmount
    }

    override fun getSecondaryAmount(account: Account?): Amount? {
        return account!!.amount
    }

    override fun getPrimaryAmountText(account: Account?): String? {
        val bankConfiguration = MobilebankConfiguration.getInstance()
        return bankConfiguration.formatAmount(account!!.availableAmount, false)
    }

    override fun getSecondaryAmountText(account: Account?): String? {
        return if (account!!.isShowAvailableAmount) {
            val amountString = MobilebankConfiguration.getInstance()
                    .formatAmount(account.amount, true)
            // The formatted amount is inserted into the balance label, for example "1.234,00" into
            // the label's placeholder.
            MobilebankApplication.getMobilbankApplication().getString(R.string.accounts_balance_label_android, amountString)
        } else {
            // Without available amount, the secondary text is only the formatted currency, with no
            // number.
            MobilebankConfiguration.getInstance()
                    .formatAmountCurrency(account.currency)
        }
    }
}
