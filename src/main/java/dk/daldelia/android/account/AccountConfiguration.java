package dk.daldelia.android.account;

import dk.daldelia.android.account.service.AccountService;

/**
 * What the account screens and the account service take from the app's configuration.
 */
public interface AccountConfiguration {
    AmountPreferences getAmountPreferences();

    AccountListWidget.State getAccountListWidgetState();

    AccountService.State getAccountServiceState();

    String getPreferredAgreementEntityKey();

    String getDefaultPaymentAccountId();

    boolean isSharedAgreementsAccount();
}
