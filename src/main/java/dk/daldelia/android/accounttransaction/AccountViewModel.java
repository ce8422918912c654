/*
 * Wraps an account for display in a grouped account list and tags each row with a view type that
 * decides whether the row can be selected. Header rows use a shared empty account, and an id or
 * name set later overrides the one taken from the account.
 */
package dk.daldelia.android.accounttransaction;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;

import java.io.Serializable;

public class AccountViewModel implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Shared placeholder for rows built with the view-type-only constructor; getId, getName and
     * getFormattedId fall back to it.
     */
    private static final Account NULL_ACCOUNT = new AccountImpl();
    private final ViewType viewType;
    private final Account account;
    private String id;
    private String name;
    /**
     * -1 when no group is given.
     */
    private final int groupId;

    public AccountViewModel(Account account, ViewType viewType) {
        this(account, viewType, -1);
    }

    public AccountViewModel(ViewType viewType) {
        this(NULL_ACCOUNT, viewType, -1);
    }

    public AccountViewModel(Account account, ViewType viewType, int groupId) {
        this.account = account;
        this.viewType = viewType;
        this.groupId = groupId;
    }

    public String getId() {
        return id == null ? account.getId() : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name == null ? account.getOwnName() : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Account getAccount() {
        return account;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public boolean isSelectable() {
        return viewType.selectAble;
    }

    public String getFormattedId() {
        return account.getFormattedId();
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Only PRIMARY and AGREEMENT_ACCOUNT rows are selectable; the two header types are not.
     */
    public enum ViewType {
        PRIMARY(true),
        SHARED_HEADER(false),
        AGREEMENT_HEADER(false),
        AGREEMENT_ACCOUNT(true);

        final boolean selectAble;

        ViewType(boolean selectAble) {
            this.selectAble = selectAble;
        }
    }
}
