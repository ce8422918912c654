package dk.daldelia.android.account;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.Amount;

/**
 * Chooses which of an account's amounts is shown first and second in account lists and forms.
 */
public interface AmountPreferences {
    boolean isPrimaryAmountPositive(Account account);

    boolean isSecondaryAmountPositive(Account account);

    Amount getPrimaryAmount(Account account);

    Amount getSecondaryAmount(Account account);

    /**
     * The secondary text may combine a label and an amount, or give only the currency.
     */
    String getPrimaryAmountText(Account account);

    String getSecondaryAmountText(Account account);
}
