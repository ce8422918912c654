/*
 * Turns an account number into display text: null for an empty number, the account's own name when
 * a known account has one, and otherwise the number formatted by the configured formatter.
 */
package dk.daldelia.android.sharedpayment;

import android.text.TextUtils;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.service.AccountService;

public class AccountFormatter {
    public static String getAccountText(String accountNo){
        if (TextUtils.isEmpty(accountNo))
            return null;

        Account account = AccountService.getAccountById(accountNo);
        if (account!=null && !TextUtils.isEmpty(account.getOwnName())) {
            return account.getOwnName() ;
        }

        // Formatierter Account
        return MobilebankApplication.getConfiguration().getAccountIdFormatter().formatAccount(accountNo);
    }
}
