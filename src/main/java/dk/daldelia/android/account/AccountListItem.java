/*
 * Tags each row model with a type, so one adapter can mix account rows with divider and status
 * rows. Only the public constructor makes account rows; the factories fill the texts and account
 * of the other kinds with null.
 */
package dk.daldelia.android.account;

import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.ui.ListItemModel;

/**
 * A row of an account list: an account with its four texts, or a divider, loader or error row.
 */
public class AccountListItem extends ListItemModel<AccountImpl> {
    /**
     * These values are returned as RecyclerView view types, so they must stay distinct.
     */
    public static final int TYPE_ACCOUNT = 0;
    public static final int TYPE_DIVIDER = 1;
    public static final int TYPE_LOADER = 2;
    public static final int TYPE_ERROR = 3;

    public final int type;

    public AccountListItem(CharSequence startTop, CharSequence endTop, CharSequence startBottom, CharSequence endBottom, AccountImpl account) {
        this(TYPE_ACCOUNT, startTop, endTop, startBottom, endBottom, account);
    }

    private AccountListItem(int type, CharSequence startTop, CharSequence endTop, CharSequence startBottom, CharSequence endBottom, AccountImpl account) {
        super(startTop, endTop, startBottom, endBottom, account);
        this.type = type;
    }

    public static AccountListItem getLoaderType() {
        return new AccountListItem(TYPE_LOADER, null, null, null, null, null);
    }

    public static AccountListItem getDividerType(String label) {
        // The label goes into startTop, which is the field the adapter binds to the subheader.
        return new AccountListItem(TYPE_DIVIDER, label, null, null, null, null);
    }

    /**
     * Package-private: error rows are made only inside this package, as by the adapter.
     */
    static AccountListItem getErrorType() {
        return new AccountListItem(TYPE_ERROR, null, null, null, null, null);
    }
}
