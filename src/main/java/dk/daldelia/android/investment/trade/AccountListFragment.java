/*
 * Shows the host's accounts as a single-choice list with a radio button per row and reports a tap
 * back to the host. The host must implement Callback; the adapter asks it for the accounts array
 * and the preselected account on every call instead of keeping its own copy. selectedIndex starts
 * at NO_SELECT, in which case the row equal to the host's preselected account is checked; once a
 * row is tapped or an index is restored from saved state, that index decides instead.
 * onActivityCreated restores the index, hides the navigation buttons and then builds the list.
 */
package dk.daldelia.android.investment.trade;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.investment.R;

public class AccountListFragment extends AbstractTaskFragment
{
   /**
    * Marks that no row has been tapped yet, so rows fall back to comparing with the host's
    * preselected account.
    */
   private static final int NO_SELECT = -1;
   static final String DATA_SELECTED_INDEX = AccountListFragment.class.getName() + "DATA_SELECTED_INDEX";

   private boolean running;

   private Callback listener;
   private AccountAdapter adapter;

   private int selectedIndex = NO_SELECT;

   public static AccountListFragment newInstance()
   {
      return new AccountListFragment();
   }

   public AccountListFragment()
   {
   }

   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);

      // Throws ClassCastException if the host activity does not implement Callback, so every host
      // must.
      listener = (Callback) activity;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // This layout must contain android.R.id.list, android.R.id.empty and R.id.navigationButtons,
      // because the lookups below use them without null checks.
      return inflater.inflate(R.layout.default_listview_empty_item, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      // Cleared up front because handleEmptyText runs only from setAdapter, not during
      // setupListView.
      getEmptyView().setText("");

      if (savedInstanceState != null)
      {
         // Restores the tapped row, or NO_SELECT if none had been tapped before the fragment was
         // recreated.
         selectedIndex = savedInstanceState.getInt(DATA_SELECTED_INDEX);
      }

      View root = getView();
      View navigationButtons = root.findViewById(R.id.navigationButtons);
      navigationButtons.setVisibility(View.GONE);

      setupListView();
   }

   protected void setupListView()
   {
      // A fresh adapter is assigned straight to the field here, bypassing setAdapter, so the empty
      // text is not re-evaluated at this point.
      ListView listView = (ListView) getView().findViewById(android.R.id.list);
      adapter = new AccountAdapter();
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
         {
            // The index is stored before notifyDataSetChanged so the redraw checks only the tapped
            // row; AccountListActivity finishes inside accountSelected, so the radio state shows
            // only briefly.
            selectedIndex = index;

            Account selectedAccount = adapter.getItem(selectedIndex);

            listener.accountSelected(selectedAccount);

            adapter.notifyDataSetChanged();
         }
      });
   }

   @Override
   public void onResume()
   {
      super.onResume();

      if (running)
      {
         showProgressDialog(R.string.agreements_loading_label);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Saving the index lets a recreated fragment keep the tapped row rather than reverting to
      // the host's preselected account.
      outState.putInt(DATA_SELECTED_INDEX, selectedIndex);
   }

   private TextView getEmptyView()
   {
      View root = getView();
      return (TextView) root.findViewById(android.R.id.empty);
   }

   private void handleEmptyText()
   {
      TextView emptyView = getEmptyView();
      // The empty text shows only when the list is empty and the host supplies a non-zero string
      // resource; otherwise the view is hidden and cleared.
      if (adapter.isEmpty() && listener.getEmptyItemTextResourceId() != 0)
      {
         emptyView.setVisibility(View.VISIBLE);
         emptyView.setText(listener.getEmptyItemTextResourceId());
      }
      else
      {
         emptyView.setVisibility(View.GONE);
         emptyView.setText("");
      }
   }

   protected int getSelectedIndex()
   {
      return selectedIndex;
   }

   protected void setSelectedIndex(int selectedIndex)
   {
      this.selectedIndex = selectedIndex;
   }

   protected AccountAdapter getAdapter()
   {
      return adapter;
   }

   /**
    * The click handler and handleEmptyText use this stored adapter, so the empty text is checked
    * again right away.
    */
   protected void setAdapter(AccountAdapter adapter)
   {
      this.adapter = adapter;

      handleEmptyText();
   }

   protected Callback getListener()
   {
      return listener;
   }

   public class AccountAdapter extends BaseAdapter
   {
      /**
       * Looked up once when the adapter is created and then used to format both amount columns of
       * every row.
       */
      private AmountPreferences amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();

      @Override
      public int getCount()
      {
         // Yields 0 when no host is attached or it has no array, so the list shows nothing instead
         // of failing; getItem has no such guard.
         return listener != null && listener.getAccounts() != null ? listener.getAccounts().length : 0;
      }

      @Override
      public Account getItem(int index)
      {
         return listener.getAccounts()[index];
      }

      @Override
      public long getItemId(int index)
      {
         // The position doubles as the id, so ids follow list order rather than the account.
         return index;
      }

      @Override
      public View getView(int index, View convertView, ViewGroup parent)
      {
         if (convertView == null)
         {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            convertView = layoutInflater.inflate(R.layout.wizard_select_two_lines_item, parent, false);
         }

         Account account = getItem(index);

         // Without an own name, the formatted id becomes the main text and the second line is made
         // INVISIBLE, which keeps its space so rows keep one height; the else branch sets it
         // VISIBLE again because recycled rows may arrive hidden.
         if (TextUtils.isEmpty(account.getOwnName()))
         {
            ViewHolder.getTextView(convertView, R.id.primaryLeft).setText(account.getFormattedId());
            ViewHolder.get(convertView, R.id.secondaryLeft).setVisibility(View.INVISIBLE);
         }
         else
         {
            ViewHolder.getTextView(convertView, R.id.primaryLeft).setText(account.getOwnName());
            ViewHolder.getTextView(convertView, R.id.secondaryLeft).setText(account.getFormattedId());
            ViewHolder.get(convertView, R.id.secondaryLeft).setVisibility(View.VISIBLE);
         }

         // Primary and secondary amounts
         ViewHolder.getTextView(convertView, R.id.primaryRight).setText(amountPreferences.getPrimaryAmountText(account));
         ViewHolder.getTextView(convertView, R.id.secondaryRight).setText(amountPreferences.getSecondaryAmountText(account));

         RadioButton selected = (RadioButton) ViewHolder.get(convertView, R.id.selected);
         // Example: the host preselects the account at position 2 and nothing is tapped, so
         // selectedIndex is -1 and row 2 is checked through equals; after a tap on row 0,
         // selectedIndex is 0 and only row 0 is checked.
         boolean isSelected = selectedIndex == NO_SELECT ? account.equals(listener.getSelectedAccount()) : selectedIndex == index;
         selected.setChecked(isSelected);

         return convertView;
      }

   }

   /**
    * Implemented by the host activity, which owns the data and receives the chosen account.
    */
   public interface Callback
   {
      public void accountSelected(Account selectedAccount);

      public Account[] getAccounts();

      public Account getSelectedAccount();

      public int getEmptyItemTextResourceId();
   }
}
