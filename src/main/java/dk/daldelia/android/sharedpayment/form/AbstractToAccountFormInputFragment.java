/*
 * Fills a RecyclerView with accounts to pay into and lets the user pick one. On first creation it
 * loads accounts through AccountService and replaces the list; only when that call ends, with
 * success or failure, does it load shared agreement accounts. While those load, a footer row is
 * shown at the end of the list. Creditor rows can be added later with setCreditors. The list and
 * its two loaded flags are saved in the instance state, so a restore skips the account call and
 * loads shared agreements only if they had not finished. Subclasses supply the current selection
 * and react to loads and row clicks through the abstract hooks.
 */
package dk.daldelia.android.sharedpayment.form;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.account.model.SharedAgreementGroup;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.DividerItemDecoration;
import dk.daldelia.android.sharedpayment.model.AccountCreditor;
import dk.daldelia.android.sharedpayment.model.Creditor;
import dk.daldelia.android.util.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractToAccountFormInputFragment extends AbstractFormInputFragment {

  /**
   * The hosting activity must implement this, since onAttach casts the activity to it, and a
   * ClassCastException is thrown otherwise; subclasses reach it through getListener.
   */
  public interface Callback extends AbstractFormInputFragment.Callback {
    void onToAccountChanged(String creditorName);
    void onToAccountSelected(String creditorName, String resourceId);
  }

  /**
   * Argument and state keys are prefixed with the class name so they cannot clash with other
   * entries in the same Bundle.
   */
  protected static final String DATA_RECEIVER_ACCOUNT_NO =
      AbstractToAccountFormInputFragment.class.getName() + "DATA_RECEIVER_ACCOUNT_NO";
  protected static final String DATA_SENDER_ACCOUNT_NO =
      AbstractToAccountFormInputFragment.class.getName() + "DATA_SENDER_ACCOUNT_NO";
  private static final String DATA_ACCOUNTS =
      AbstractToAccountFormInputFragment.class.getName() + "DATA_ACCOUNTS";
  private static final String DATA_SHARED_AGREEMENTS_LOADED =
      AbstractToAccountFormInputFragment.class.getName() + "DATA_SHARED_AGREEMENTS_LOADED";
  private static final String DATA_CREDITORS_LOADED =
      AbstractToAccountFormInputFragment.class.getName() + "DATA_CREDITORS_LOADED";

  /**
   * These values are stored in each AccountItemViewModel, returned by getItemViewType and used in
   * onCreateViewHolder to choose the layout.
   */
  private static final int VIEWTYPE_FOOTER = 0;
  private static final int VIEWTYPE_ACCOUNT = 1;

  private AccountAdapter mAdapter;

  private RecyclerView mRecyclerView;

  private Callback mListener;

  /**
   * When this is non-empty, only creditor rows whose own name equals it are checked, and plain
   * account rows stay unchecked.
   */
  abstract String getmCreditorName();

  abstract String getSelectedAccountId();

  /**
   * Called from refreshView once the account list has been replaced.
   */
  abstract void accountsLoaded();

  /**
   * Called when shared agreement loading ends or is skipped, and also straight away on restore if
   * the flag was saved as true.
   */
  abstract void sharedAgreementAccountsLoaded();

  abstract void onAccountSelected(Account account);

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mListener = (Callback) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.toaccount_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mRecyclerView = (RecyclerView) getView().findViewById(android.R.id.list);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

    // A non-null adapter means the view was rebuilt while this fragment instance was kept, so the
    // existing rows are reused without fetching again.
    if (mAdapter == null) {
      if (savedInstanceState != null && savedInstanceState.containsKey(DATA_ACCOUNTS)) {
        mAdapter = new AccountAdapter((ArrayList<AccountItemViewModel>) savedInstanceState.getSerializable(DATA_ACCOUNTS));
        mAdapter.sharedAgreementsLoaded = savedInstanceState.getBoolean(DATA_SHARED_AGREEMENTS_LOADED);
        mAdapter.creditorsLoaded = savedInstanceState.getBoolean(DATA_CREDITORS_LOADED);
        mRecyclerView.setAdapter(mAdapter);
        // A state saved during shared loading still holds the footer row; removing it lets
        // isLoadmoreRunning return false, so the fetch below is not skipped.
        hideLoadmore();

        if (mAdapter.isSharedAgreementsLoaded()) {
          sharedAgreementAccountsLoaded();
        } else {
          fetchSharedAgreementAccounts();
        }
      } else {
        // The list starts as null, so getItemCount reports 0 until refreshView or done() creates
        // it.
        mAdapter = new AccountAdapter(null);
        mRecyclerView.setAdapter(mAdapter);
        fetchAccounts();
      }
    } else {
      mRecyclerView.setAdapter(mAdapter);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // If the fetching of accounts is still running, show the progress bar again
    if (isRunning()) {
      showProgressIndicator();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save the loaded accounts
    if (mAdapter.getListItems() != null) {
      outState.putSerializable(DATA_ACCOUNTS, mAdapter.getListItems());
      outState.putBoolean(DATA_SHARED_AGREEMENTS_LOADED, mAdapter.isSharedAgreementsLoaded());
      outState.putBoolean(DATA_CREDITORS_LOADED, mAdapter.isCreditorsLoaded());
    }
  }

  @Override
  public int getTitle() {
    return R.string.accounts_title;
  }

  void showLoadmore(@StringRes int text){
    // The footer is appended as the last row, which is the position isLoadmoreRunning checks, and
    // its text is resolved now so that it survives serialization.
    getAccountAdapter().list.add(new AccountItemViewModel(VIEWTYPE_FOOTER, null, getResources().getString(text)));
  }

  /**
   * Removes footer rows one by one and notifies the adapter of each removed position.
   */
  void hideLoadmore(){
    List<AccountItemViewModel> list = getAccountAdapter().list;
    for(int i=0; i<list.size(); i++){
      if(list.get(i).getViewType() == VIEWTYPE_FOOTER){
        getAccountAdapter().list.remove(i);
        getAccountAdapter().notifyItemRangeRemoved(i, 1);
      }
    }
  }

  /**
   * A footer as the last row means a shared agreement request is in progress, which makes
   * fetchSharedAgreementAccounts return without starting another one.
   */
  protected boolean isLoadmoreRunning() {
    // To prevent order of execution problems, we need some extra checking for
    // if the necessary objects are instantiated...
    AccountAdapter adapter = getAccountAdapter();
    if (adapter == null) {
      return false;
    }

    ArrayList<AccountItemViewModel> list = getAccountAdapter().list;
    if (list == null || list.isEmpty()) {
      return false;
    }

    AccountItemViewModel lastItem = list.get(list.size() - 1);
    return lastItem != null && lastItem.getViewType() == VIEWTYPE_FOOTER;
  }

  private void fetchAccounts() {
    // running() and stopped() bracket the request, so a second call while it is pending does
    // nothing.
    if (isRunning()) {
      return;
    }

    running();
    // Shared agreement accounts are only fetched in done(), after the account call ends with
    // success or failure. Appending them needs a list, so done() creates an empty one if
    // refreshView did not.
    AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {
      @Override
      public void success(AccountsResponse result) {
        refreshView(getAccountsFromResponse(result));
      }

      @Override
      public void done() {
        // done() runs after success or failure, so the shared agreement fetch starts either way,
        // after the list has been replaced.
        super.done();
        stopped();
        hideProgressIndicator();
        if (mAdapter.list == null) {
          mAdapter.list = new ArrayList<>();
        }
        fetchSharedAgreementAccounts();
      }
    });
  }

  private void fetchSharedAgreementAccounts() {
    if(isLoadmoreRunning()){
      return;
    }

    // When shared agreements are turned off, an empty list is still added so that
    // sharedAgreementsLoaded becomes true and the hook is called just as after a real load.
    if(!AccountConfigurationProvider.getInstance().isSharedAgreementsAccount()){
      addSharedAgreementAccounts(new ArrayList<Account>(0));
      sharedAgreementAccountsLoaded();
      return;
    }
    showLoadmore(R.string.account_loadSharesAgreementAccounts_label);

    AccountService.getSharedAgreementAccounts(new AbstractResponseListener<SharedAgreementGroups>(this) {
      @Override
      public void success(SharedAgreementGroups result) {
        // With a null result nothing is added and sharedAgreementsLoaded stays false, so a later
        // restore fetches shared agreements again; done() still removes the footer and calls the
        // hook.
        if (result != null) {
          ArrayList<Account> sharedAgreementAccounts = new ArrayList<>();
          // Each group holds an array of accounts; all of them are joined into one list.
          for (SharedAgreementGroup g : result.getSharedAgreementGroupList()) {
            sharedAgreementAccounts.addAll(Arrays.asList(g.getAccountModelList()));
          }
          addSharedAgreementAccounts(sharedAgreementAccounts);
        }
      }

      @Override
      public void done() {
        super.done();
        hideLoadmore();
        sharedAgreementAccountsLoaded();
      }
    });
  }

  AccountImpl[] getAccountsFromResponse(AccountsResponse response) {
    return response != null ? response.getAllCreditableAccounts() : null;
  }

  private void addSharedAgreementAccounts(ArrayList<Account> response) {
    mAdapter.addSharedAgreementAccounts(response);
  }

  protected String getSenderAccountNo() {
    // A fragment with no arguments throws a NullPointerException here.
    Bundle args = getArguments();
    return args.getString(DATA_SENDER_ACCOUNT_NO);
  }

  protected AccountAdapter getAccountAdapter() {
    return mAdapter;
  }

  /**
   * Needs the list to exist, which after the first load is ensured by done(); calling it again
   * appends the creditor rows a second time.
   */
  void setCreditors(Creditor<PaymentResourceCreditorAccount>[] creditors) {
    mAdapter.setCreditors(creditors);
  }

  boolean creditorsLoaded() {
    return mAdapter.isCreditorsLoaded();
  }

  protected Callback getListener() {
    return mListener;
  }

  /**
   * Replaces the whole list, dropping any footer. A null array leaves the list empty, and
   * getAccountsFromResponse returns null for a null response.
   */
  private void refreshView(Account[] accounts) {
    // The list is replaced as a whole, which also drops any footer; a null array, as from a null
    // response, leaves it empty.
    mAdapter.list = new ArrayList<>();
    if (accounts != null) {
      for (Account account : accounts) {
        mAdapter.list.add(new AccountItemViewModel(VIEWTYPE_ACCOUNT, account));
      }
    }
    mAdapter.notifyDataSetChanged();
    accountsLoaded();
  }

  protected class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private boolean sharedAgreementsLoaded;
    private boolean creditorsLoaded;
    private ArrayList<AccountItemViewModel> list;
    private AmountPreferences amountPreferences;
    private
    @ColorInt
    int creditorBackgroundColor;
    private
    @ColorInt
    int accountBackgroundColor;
    private Drawable disabledForeground;

    public AccountAdapter(ArrayList<AccountItemViewModel> list) {
      this.amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
      // Creditor rows get the base color at 20% opacity, and account rows a transparent
      // background.
      this.creditorBackgroundColor = ColorUtils.adjustAlpha(ColorUtils.getBaseColor(getActivity()), 0.2f);
      this.accountBackgroundColor = ContextCompat.getColor(getContext(), android.R.color.transparent);
      // Semi-transparent overlay drawn over the row of the sender account.
      this.disabledForeground = new ColorDrawable(0xAADDDDDD);
      this.list = list;
    }

    /**
     * Needs a non-null list; the flag is set even when the list of accounts is empty.
     */
    void addSharedAgreementAccounts(ArrayList<Account> accounts) {
      for (Account a : accounts) {
        AccountItemViewModel vm = new AccountItemViewModel(VIEWTYPE_ACCOUNT, a);
        if (!list.contains(vm)) {
          list.add(vm);
        }
      }
      sharedAgreementsLoaded = true;
      notifyDataSetChanged();
    }

    void setCreditors(Creditor<PaymentResourceCreditorAccount>[] creditors) {
      for (Creditor<PaymentResourceCreditorAccount> creditor : creditors) {
        for (CreditorPayment<PaymentResourceCreditorAccount> creditorPayment : creditor.getPayments()) {
          // The row title is the creditor name alone when the description is empty or equal to it;
          // otherwise the description is added in brackets, for example creditor "Gym" and
          // description "Monthly" give "Gym (Monthly)".
          String name = creditor.getName().equals(creditorPayment.getDescription()) || TextUtils.isEmpty(creditorPayment.getDescription())
              ? creditor.getName() : String.format("%s (%s)", creditor.getName(), creditorPayment.getDescription());
          // The row's id is the creditor resource id and its name is the title built above; the
          // other four text fields are left empty.
          AccountItemViewModel vm = new AccountItemViewModel(VIEWTYPE_ACCOUNT,
              new AccountCreditor(
                  creditorPayment.getCreditorResource().getId(),
                  name,
                  "",
                  "",
                  "",
                  ""
              )
          );
          list.add(vm);
        }
      }
      creditorsLoaded = true;
      notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      switch (viewType) {
        case VIEWTYPE_FOOTER:
          View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more_footer, parent, false);
          return new ViewHolderFooter(footer);
        case VIEWTYPE_ACCOUNT:
          View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_item_account, parent, false);
          return new ViewHolderAccount(item);
      }
      // A view type other than the two constants gets no holder.
      return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
      AccountItemViewModel item = list.get(pos);
      // Holders are not recycled, because the overlay and the click change set below for the
      // sender row are never undone for other rows.
      holder.setIsRecyclable(false);

      if (holder instanceof ViewHolderAccount) {
        ViewHolderAccount vh = (ViewHolderAccount) holder;

        // A creditor row is checked by name match; an account row is checked only when no creditor
        // is chosen and its id equals the selected account id.
        if (item.getAccount() instanceof AccountCreditor) {
          vh.checkbox.setChecked(item.getAccount().getOwnName().equals(getmCreditorName()));
        } else {
          vh.checkbox.setChecked(TextUtils.isEmpty(getmCreditorName()) &&
              item.getAccount().getId().equals(getSelectedAccountId()));
        }

        vh.primaryLeft.setText(item.getAccount().getOwnName());
        vh.secondaryLeft.setText(item.getAccount().getFormattedId());

        if (item.getAccount() instanceof AccountCreditor) {
          vh.primaryRight.setText(R.string.payment_agreements_creditors_label);
          // Creditor rows show a label and their currency formatted as an amount, instead of the
          // amount texts that account rows show.
          vh.secondaryRight.setText(getBankConfiguration().formatAmountCurrency(
                  item.getAccount().getCurrency()));
          vh.container.setBackgroundColor(creditorBackgroundColor);
        } else {
          vh.primaryRight.setText(amountPreferences.getPrimaryAmountText(item.getAccount()));
          vh.secondaryRight.setText(amountPreferences.getSecondaryAmountText(item.getAccount()));
          vh.container.setBackgroundColor(accountBackgroundColor);
        }

        // The id is checked for null first; the row matching the sender account number from the
        // arguments is covered by the overlay, and its container's click listener is set to null.
        if (item.getAccount().getId() != null && item.getAccount().getId().equals(getSenderAccountNo())) {
          vh.container.setForeground(disabledForeground);
          vh.container.setOnClickListener(null);
        }
      } else if (holder instanceof ViewHolderFooter) {
        ViewHolderFooter vh = (ViewHolderFooter) holder;
        vh.footerLabel.setText(item.getText());
        vh.loadMoreProgress.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public int getItemCount() {
      return list == null ? 0 : list.size();
    }

    @Override
    public long getItemId(int position) {
      // The position itself serves as the id.
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      return list.get(position).getViewType();
    }

    public ArrayList<AccountItemViewModel> getListItems() {
      return list;
    }

    boolean isSharedAgreementsLoaded() {
      return sharedAgreementsLoaded;
    }

    boolean isCreditorsLoaded() {
      return creditorsLoaded;
    }

    public class ViewHolderAccount extends RecyclerView.ViewHolder implements View.OnClickListener {
      public TextView primaryLeft;
      public TextView primaryRight;
      public TextView secondaryLeft;
      public TextView secondaryRight;
      public RadioButton checkbox;
      public FrameLayout container;

      public ViewHolderAccount(View v) {
        super(v);
        // The whole item view is the click target, so clicking anywhere on the row selects it.
        v.setOnClickListener(this);
        primaryLeft = (TextView) v.findViewById(R.id.primaryLeft);
        primaryRight = (TextView) v.findViewById(R.id.primaryRight);
        secondaryLeft = (TextView) v.findViewById(R.id.secondaryLeft);
        secondaryRight = (TextView) v.findViewById(R.id.secondaryRight);
        checkbox = (RadioButton) v.findViewById(R.id.selected);
        container = (FrameLayout) v.findViewById(R.id.selectAccount);
      }

      @Override
      public void onClick(View v) {
        // The position is looked up when the click happens, so the account chosen matches the list
        // as it is at that moment.
        final Account account = list.get(
            mRecyclerView.getLayoutManager().getPosition(v)
        ).getAccount();
        onAccountSelected(account);
      }
    }
  }
}
