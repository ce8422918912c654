/*
 * Lists the credit cards handed over in its arguments and reports a tapped card to its host
 * activity through Callback. Each row has a name line, an id line and two amounts. newInstance
 * stores the array in the arguments bundle, and onActivityCreated reads it back when it builds the
 * adapter. onAttach captures the host, so a click can only be delivered once both have run.
 */
package dk.daldelia.mobilebank.creditcard;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.mobilebank.R;

public class CreditcardListFragment extends AbstractTaskFragment {
    private static final String DATA_CREDITCARD_LIST = CreditcardListFragment.class.getName() + ".creditcardList";
    private CreditCardAdapter adapter;
    private Callback listener;
    
    public static AbstractTaskFragment newInstance(Account[] creditcards) {
    	AbstractTaskFragment fragment = new CreditcardListFragment();
    	fragment.setArguments(new Bundle());
    	// Arguments survive fragment recreation, so the list does not need to be saved in instance
    	// state.
    	fragment.getArguments().putSerializable(DATA_CREDITCARD_LIST, creditcards);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// The host must implement Callback; any other activity makes this cast throw
    	// ClassCastException.
    	listener = (Callback) activity;
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragmentlistview, container, false);
        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// An existing adapter is kept when only the view is rebuilt, so the list stays bound to
		// the same array instance.
		if (adapter == null) {
			adapter = new CreditCardAdapter(getCreditcards());
		}
        ListView list = ((ListView) getView().findViewById(android.R.id.list));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row position maps straight to the array index, matching getItemId, which also
				// returns the position.
				listener.onCreditCardSelected(adapter.getItem(position));
			}
        });
    }

	private Account[] getCreditcards() {
		return MobilebankApplication.getArray(getArguments().getSerializable(DATA_CREDITCARD_LIST), Account.class);
	}

	private class CreditCardAdapter extends BaseAdapter {
		private Account[] creditCards = null;
		private AmountPreferences amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
		
		public CreditCardAdapter(Account[] creditCards) {
			this.creditCards = creditCards;
		}
		
		@Override
		public int getCount() {
			// A missing array shows an empty list instead of failing.
			return creditCards == null ? 0 : creditCards.length;
		}

		@Override
		public Account getItem(int position) {
			return creditCards[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = null;
			if (v == null) {
			    view = getActivity().getLayoutInflater().inflate(R.layout.two_line_list_amount_item, parent, false);
			} else {
				view = v;
			}
			
			Account creditcard = getItem(position);
			TextView text1 = ViewHolder.getTextView(view, R.id.text1);
			TextView text2 = ViewHolder.getTextView(view, R.id.text2);
			
			// With an own name such as "Travel", the name goes on the first line and the formatted
			// id below it. Without one, the id moves up and the second line is cleared, because a
			// recycled row may still hold text from another card.
			if (!TextUtils.isEmpty(creditcard.getOwnName())) {
				text1.setText(creditcard.getOwnName());
				text2.setText(creditcard.getFormattedId());
			} else {
				text2.setText("");
				text1.setText(creditcard.getFormattedId());
			}
			
			// The view with id currency shows the secondary amount, and the amount view below
			// shows the primary amount. Each turns to the error color when AmountPreferences does
			// not report its amount as positive.
			TextView primaryAmountTextView = ViewHolder.getTextView(view, R.id.currency);
			primaryAmountTextView.setText(amountPreferences.getSecondaryAmountText(creditcard));
			primaryAmountTextView.setTextColor(amountPreferences.isSecondaryAmountPositive(creditcard) ? getPrimaryTextColor() : getErrorTextColor());
			
			TextView secondaryAmountTextView = (TextView) ViewHolder.get(view, R.id.amount);
			secondaryAmountTextView.setTextColor(amountPreferences.isPrimaryAmountPositive(creditcard) ? getPrimaryTextColor() : getErrorTextColor());
			secondaryAmountTextView.setText(amountPreferences.getPrimaryAmountText(creditcard));
			return view; 
		}
	}

	interface Callback {
		public void onCreditCardSelected(Account creditcard);
	}
}
