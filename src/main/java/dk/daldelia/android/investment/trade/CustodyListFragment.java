/*
 * Shows the host's custodies as a single-choice list, each row giving the name, the display id and
 * a radio button, and passes a tapped custody to the host. The host must implement Callback; the
 * adapter queries it for the custodies and the preselected custody on every call. selectedIndex
 * starts at NO_SELECT, so the row equal to the preselected custody is checked until a tap or
 * restored state supplies an index. onActivityCreated restores the index, hides the navigation
 * buttons and then wires the list.
 */
package dk.daldelia.android.investment.trade;

import android.app.Activity;
import android.os.Bundle;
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
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyModel;

public class CustodyListFragment extends AbstractTaskFragment
{
   /**
    * Means no row has been tapped, so checking falls back to equality with the host's preselected
    * custody.
    */
   private static final int NO_SELECT = -1;
   static final String DATA_SELECTED_INDEX = CustodyListFragment.class.getName() + "DATA_SELECTED_INDEX";

   private boolean running;

   private Callback listener;
   private CustodyAdapter adapter;

   private int selectedIndex = NO_SELECT;

   public static CustodyListFragment newInstance()
   {
      return new CustodyListFragment();
   }

   public CustodyListFragment()
   {
   }

   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);

      // A host that does not implement Callback fails here with ClassCastException.
      listener = (Callback) activity;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // The lookups below expect android.R.id.list, android.R.id.empty and R.id.navigationButtons
      // in this layout and do not check for null.
      return inflater.inflate(R.layout.default_listview_empty_item, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      getEmptyView().setText("");

      if (savedInstanceState != null)
      {
         // Restores a tapped row so a recreated list checks it instead of the host's preselected
         // custody.
         selectedIndex = savedInstanceState.getInt(DATA_SELECTED_INDEX);
      }

      View root = getView();
      View navigationButtons = root.findViewById(R.id.navigationButtons);
      navigationButtons.setVisibility(View.GONE);

      setupListView();
   }

   protected void setupListView()
   {
      ListView listView = (ListView) getView().findViewById(android.R.id.list);
      // Assigned directly rather than through setAdapter, so handleEmptyText does not run during
      // setup.
      adapter = new CustodyAdapter();
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
         {
            // Storing the index before notifyDataSetChanged makes the redraw check only the tapped
            // row.
            selectedIndex = index;

            CustodyModel selectedCustody = adapter.getItem(selectedIndex);

            listener.custodySelected(selectedCustody);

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
      // Example: with zero custodies but a resource id of 0, as CustodyListActivity returns, the
      // else branch runs and the empty view stays hidden.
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

   protected CustodyAdapter getAdapter()
   {
      return adapter;
   }

   protected void setAdapter(CustodyAdapter adapter)
   {
      this.adapter = adapter;

      handleEmptyText();
   }

   protected Callback getListener()
   {
      return listener;
   }

   public class CustodyAdapter extends BaseAdapter
   {
      @Override
      public int getCount()
      {
         // Returns 0 without a host or array, so the list is simply empty; getItem relies on this
         // bound.
         return listener != null && listener.getCustodies() != null ? listener.getCustodies().length : 0;
      }

      @Override
      public CustodyModel getItem(int index)
      {
         return listener.getCustodies()[index];
      }

      @Override
      public long getItemId(int index)
      {
         // Uses the position as the id.
         return index;
      }

      @Override
      public View getView(int index, View convertView, ViewGroup parent)
      {
         // Reuses a recycled row when given one and inflates a new row only when none is
         // available.
         if (convertView == null)
         {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            convertView = layoutInflater.inflate(R.layout.agreement_item, parent, false);
         }

         CustodyModel custody = getItem(index);

         ViewHolder.getTextView(convertView, R.id.primary).setText(custody.getName());
         ViewHolder.getTextView(convertView, R.id.secondary).setText(custody.getDisplayId());

         RadioButton selected = (RadioButton) ViewHolder.get(convertView, R.id.selected);
         // Example: preselected custody at position 1 and no tap checks row 1 through equals;
         // after tapping row 3, selectedIndex is 3 and only row 3 is checked.
         boolean isSelected = selectedIndex == NO_SELECT ? custody.equals(listener.getSelectedCustody()) : selectedIndex == index;
         selected.setChecked(isSelected);

         return convertView;
      }

   }

   /**
    * Implemented by the host activity, which owns the custodies and receives the chosen one.
    */
   public interface Callback
   {
      public void custodySelected(CustodyModel selectedCustody);

      public CustodyModel[] getCustodies();

      public CustodyModel getSelectedCustody();

      public int getEmptyItemTextResourceId();
   }
}
