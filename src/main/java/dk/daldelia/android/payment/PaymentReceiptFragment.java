/*
 * Shows a single-choice list of Receipt values and reports each pick to the host activity. The
 * chosen Receipt lives in the fragment's arguments under DATA_RECEIPT, so the adapter and the
 * click handler read the same value. newInstance writes it first, and each click overwrites it.
 * onAttach takes the activity as both Callback and OnNavigationListener, and onActivityCreated
 * then wires the list and the navigation buttons.
 */
package dk.daldelia.android.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

public class PaymentReceiptFragment extends AbstractTaskFragment {

	/**
	 * The key is built from the class name so it doesn't clash with other entries in the same
	 * Bundle.
	 */
	protected static final String DATA_RECEIPT = PaymentReceiptFragment.class
			.getName() + ".Receipt";

	public interface Callback {
		public void onReceiptSelected(Receipt receipt);
	}

	private Callback callback;

	public static Bundle newBundle(Receipt receipt) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(DATA_RECEIPT, receipt);
		return bundle;
	}

	public static PaymentReceiptFragment newInstance(Receipt receipt) {
		PaymentReceiptFragment fragment = new PaymentReceiptFragment();
		fragment.setArguments(newBundle(receipt));
		return fragment;
	}

	private OnNavigationListener navigationListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement both Callback and OnNavigationListener, or these casts
		// throw ClassCastException on attach.
		callback = (Callback) activity;
		navigationListener = (OnNavigationListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.default_listview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// If no view was created, the list and the navigation buttons are left unwired.
		if (getView() != null) {
			ListView list = (ListView) getView().findViewById(
					android.R.id.list);
			final ReceiptAdapter adapter = new ReceiptAdapter();
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// Row positions map straight to Receipt.values(), so tapping row 1 stores the
					// second constant.
					setCurrentReceipt(Receipt.values()[position]);
					// Redraws every row so the checked radio button moves to the new pick before
					// the callback runs.
					adapter.notifyDataSetChanged();
					callback.onReceiptSelected(getCurrentReceipt());
				}
			});

			setNavigationButtonHandling(navigationListener);
		}

	}

	protected void setNavigationButtonHandling(
			OnNavigationListener navigationListener) {

		NavigationButtonHandling.newFormStyle(getView(), this,
				navigationListener);
	}

	private class ReceiptAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Fixed at three rows, so only the first three Receipt constants, in declaration
			// order, are listed.
			return 3;
		}

		@Override
		public Receipt getItem(int position) {
			return Receipt.values()[position];
		}

		@Override
		public long getItemId(int position) {
			return 0l;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.wizard_select_item, parent, false);
			}

			// A row's radio button is checked when its Receipt is the stored one. With no stored
			// Receipt, no row is checked.
			ViewHolder.getTextView(convertView, android.R.id.text1).setText(
					getItem(position).getTextId());
			((RadioButton) ViewHolder.get(convertView, R.id.selected))
					.setChecked(getCurrentReceipt() == getItem(position));
			return convertView;
		}
	}

	private Receipt getCurrentReceipt() {
		// Reads the selection back from the arguments, so it lasts as long as the arguments do,
		// including across recreation.
		return (Receipt) getArguments().getSerializable(DATA_RECEIPT);
	}

	private void setCurrentReceipt(Receipt receipt) {
		getArguments().putSerializable(DATA_RECEIPT, receipt);
	}

}
