/*
 * Supplies the amounts and texts for an account's two lines. The primary line is always the
 * account's balance. The secondary line is the available amount, with a label, when the account
 * shows it, and otherwise just the formatted currency. Both texts are formatted through the shared
 * MobilebankConfiguration instance.
 */
package dk.daldelia.android.account;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.Amount;

/**
 * The balance first; the available amount second when the account shows it, otherwise only the currency.
 */
public class DefaultAmountPreferences implements AmountPreferences {
    @Override
    public boolean isPrimaryAmountPositive(Account account) {
        return account.getAmount().getValue() >= 0;
    }

    @Override
    public boolean isSecondaryAmountPositive(Account account) {
        // When the available amount is hidden, the secondary line carries no amount, so it counts
        // as positive. Otherwise a value of exactly 0 also counts as positive.
        return !account.isShowAvailableAmount() || account.getAvailableAmount().getValue() >= 0;
    }

    @Override
    public Amount getPrimaryAmount(Account account) {
        return account.getAmount();
    }

    @Override
    public Amount getSecondaryAmount(Account account) {
        return account.getAvailableAmount();
    }

    @Override
    public String getPrimaryAmountText(Account account) {
        return MobilebankConfiguration.getInstance().formatAmount(account.getAmount(), false);
    }

    @Override
    public String getSecondaryAmountText(Account account) {
        if (account.isShowAvailableAmount()) {
            // The label string and the formatted amount are joined with one space.
            return MobilebankApplication.getMobilbankApplication().getString(R.string.account_available_label) + " "
                    + MobilebankConfiguration.getInstance().formatAmount(account.getAvailableAmount(), true);
        }
        return MobilebankConfiguration.getInstance().formatAmountCurrency(account.getCurrency());
    }
}
