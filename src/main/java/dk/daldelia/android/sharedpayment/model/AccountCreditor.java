/*
 * Models a creditor as an account, so it can be listed like any account and chosen as the source
 * of a payment. The constructor stores the id and own name through inherited setters, keeps
 * creditor name, KID and the two messages in its own fields, and marks the account debitable;
 * getFormattedId formats the stored id for display.
 */
package dk.daldelia.android.sharedpayment.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountProperties;

/**
 * A creditor represented as a debitable account, carrying creditor name, KID and messages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountCreditor extends AccountImpl {

    private static final long serialVersionUID = 1L;
    private String creditorName;
    private String kid;
    private String creditorMessage;
    private String debtorMessage;

    public String getCreditorName() {
        return creditorName;
    }

    public String getKid() {
        return kid;
    }

    public String getCreditorMessage() {
        return creditorMessage;
    }

    public String getDebtorMessage() {
        return debtorMessage;
    }

    /**
     * ownName becomes the inherited account name and is kept apart from creditorName.
     */
    public AccountCreditor(final String id, final String ownName, final String creditorName, final String kid, final String creditorMessage, final String debtorMessage) {
        this.setId(id);
        this.setName(ownName);
        this.creditorName = creditorName;
        this.kid = kid;
        this.creditorMessage = creditorMessage;
        this.debtorMessage = debtorMessage;

        // Set account properties to support pay from

        AccountProperties accountProperties = new AccountProperties();
        accountProperties.setDebitable(true);
        // A new AccountProperties object replaces whatever the superclass held, so debitable is
        // the only flag this constructor sets.
        this.setAccountProperties(accountProperties);
    }

    @Override
    public String getFormattedId() {
        String accountId = "";
        // TextUtils.isEmpty is true for both null and "", so a missing id yields "" and never
        // reaches the formatter.
        if (!TextUtils.isEmpty(getId())) {
            accountId = MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccount(getId());
        }
        return accountId;
    }
}
