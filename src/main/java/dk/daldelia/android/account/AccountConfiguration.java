/*
 * Lists what the account screens and the account service read from the installation: amount
 * formatting, the row builders of the account list widget, the service state, the preferred
 * agreement and default payment account, and the movement screen intent.
 */
package dk.daldelia.android.account;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.account.model.AccountImpl;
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

    Intent getAccountMovementIntent(Context context, AccountImpl account, int currentMonth);
}
