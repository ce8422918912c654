/*
 * Builds argument bundles for a from-account picker. All three factory methods funnel into the
 * last one, which stores the selected account id, the account type and the receiver id, and it
 * returns a plain FromAccountFormInputFragment rather than an instance of this class.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.os.Bundle;
import android.text.TextUtils;

import dk.daldelia.android.account.service.AccountService;

/**
 * Creates {@link FromAccountFormInputFragment} instances for account selection, defaulting to debit accounts.
 */
public class FromAccountFormInputNOFragment extends AbstractFromAccountFormInputFragment {

    public static FromAccountFormInputFragment newInstance(String accountId) {
        return newInstance(accountId, AccountType.debit, "");
    }

    public static FromAccountFormInputFragment newInstance(String accountId, String receiverId) {
        return newInstance(accountId, AccountType.debit, receiverId);
    }

    public static FromAccountFormInputFragment newInstance(String accountId, AccountType accountType, String receiverId) {
        FromAccountFormInputFragment f = new FromAccountFormInputFragment();

        Bundle args = new Bundle();
        // Only an empty or null id with the debit type is replaced by the default payment account
        // id. Any other type keeps the id exactly as given, even when it is empty.
        if (accountType == AccountType.debit && TextUtils.isEmpty(accountId)) {
            accountId = AccountService.getDefaultPaymentAccountId();
        }
        args.putString(DATA_SELECTED_ACCOUNT_ID, accountId);
        args.putSerializable(DATA_ACCOUNT_TYPE, accountType);
        args.putString(DATA_RECEIVER_ACCOUNT_ID, receiverId);

        f.setArguments(args);
        return f;
    }
}
