/*
 * Holds one list row: its view type plus either an account or footer text. It is Serializable so
 * that the fragment can put the whole row list in its saved state Bundle.
 */
package dk.daldelia.android.sharedpayment.form;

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
