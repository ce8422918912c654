/*
 * Immutable row for the account list, holding a view type, the account for account rows, and label
 * text for footer rows. It is Serializable so the row list can be saved in a Bundle.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import dk.daldelia.android.account.model.Account;

import java.io.Serializable;

public class AccountItemViewModel implements Serializable {
    private final int viewType;
    private final Account account;
    private final String text;

    public AccountItemViewModel(int viewType, Account account) {
        this(viewType, account, null);
    }

    public AccountItemViewModel(int viewType, Account account, String text) {
        this.viewType = viewType;
        this.account = account;
        this.text = text;
    }

    public int getViewType() {
        return viewType;
    }

    public Account getAccount() {
        return account;
    }

    public String getText() {
        return text;
    }
}
