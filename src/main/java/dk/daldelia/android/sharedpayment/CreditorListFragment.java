/*
 * Shows a searchable list of creditor payments of one payment type, and reports which payment is
 * picked to the host activity through Callback. The list is fetched through TransferService or
 * restored from saved state. Each fetched creditor is split into its payments, which go into
 * fullList. The search box filters fullList into searchList and hands one of the two lists to the
 * adapter. A long press enters selection mode with radio buttons and shows the delete item, and
 * deleteConfirmed deletes the selected payment and refetches on success. The base class
 * running/stopped flags keep a fetch and a delete from overlapping.
 */
package dk.daldelia.android.sharedpayment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;

import androidx.appcompat.view.ActionMode;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.CreditorPaymentType;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CreditorListFragment extends AbstractTaskFragment {

	/**
	 * Every fetched payment in fetch order; search always filters from this list, and the adapter
	 * may hold this very list object.
	 */
	private List<CreditorPayment<?>> fullList = new ArrayList<CreditorPayment<?>>();
	/**
	 * Reused buffer for search hits, cleared on each non-empty query.
	 */
	private List<CreditorPayment<?>> searchList = new ArrayList<CreditorPayment<?>>();

	/**
	 * Set while a delete is in flight; the list view is disabled for that time.
	 */
	private boolean updating;
	private SearchView searchView;
	private ActionMode actionMode;
	private MenuItem editMenu;
	private MenuItem deleteMenu;
	private ListView listView;
	private CreditorListAdapter adapter;
	/**
	 * Index read from saved state; -1 means no creditor was selected.
	 */
	private int selectedCreditorIndex = -1;

	private static final String TAG = CreditorListFragment.class.getSimpleName();
	/**
	 * Bundle keys are prefixed with the full class name so they cannot collide with keys from
	 * other classes in the same bundle.
	 */
	private static final String DATA_CREDITOR_LIST = CreditorListFragment.class.getName() + "DATA_CREDITOR_LIST";
	private static final String DATA_CREDITOR_SELECTED = CreditorListFragment.class.getName()
			+ "DATA_CREDITOR_SELECTED";
	private Callback callback;

	/**
	 * doGetCreditors reads the type stored here to choose which list to fetch; a missing or
	 * unknown type fetches nothing.
	 */
	static CreditorListFragment newInstance(CreditorPaymentType type) {
		CreditorListFragment fragment = new CreditorListFragment();

		Bundle args = new Bundle();
		type.addTo(args);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callback, or this cast throws ClassCastException.
		callback = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.creditor_listview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		listView = (ListView) getView().findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// With no row selected, a tap opens that creditor; in selection mode a tap toggles
				// selection instead. The index refers to the adapter's current list, which may be
				// a search result.
				if (adapter.getSelectedPosition() == -1) {
					onCreditorSeleted(adapter.getCreditors().get(index));
				} else {
					updateSelectedState(view, index);
				}

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
				// Returning true consumes the long press, so the tap handler does not also fire.
				updateSelectedState(view, index);
				return true;
			}

		});

		// On a restore with a saved list the list comes from the saved state and no fetch is made.
		// The cast holds because onSaveInstanceState stored the adapter's list under this key.
		if (savedInstanceState != null && savedInstanceState.get(DATA_CREDITOR_LIST) != null) {
			adapter = new CreditorListAdapter();
			adapter.setCreditors((List<CreditorPayment<?>>) savedInstanceState.get(DATA_CREDITOR_LIST));
			// A retained instance still holds its full list; only a new one refills it.
			if (fullList.isEmpty()) {
				fullList.addAll(adapter.getCreditors());
			}
			listView.setAdapter(adapter);

			// A saved index reopens that creditor through the callback; it indexes the saved list,
			// which may be a filtered one.
			selectedCreditorIndex = savedInstanceState.getInt(DATA_CREDITOR_SELECTED, -1);
			if (selectedCreditorIndex != -1) {
				onCreditorSeleted(adapter.getCreditors()
					.get(selectedCreditorIndex));
			}
		} else {
			getCreditors();
		}

	}

	/**
	 * Toggles based on the tapped row's radio button: a checked button leaves selection mode, and
	 * an unchecked one selects this row. Invalidating redraws every row, so the other radio
	 * buttons appear or hide as well.
	 */
	private void updateSelectedState(View view, int position) {
		RadioButton radioButton = ((RadioButton) view.findViewById(R.id.radioButton));
		if (radioButton.isChecked()) {
			radioButton.setVisibility(View.GONE);
			radioButton.setChecked(false);
			adapter.setSelectedPosition(-1);
		} else {
			radioButton.setVisibility(View.VISIBLE);
			radioButton.setChecked(true);
			adapter.setSelectedPosition(position);
		}
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Needs the options menu to exist, since deleteMenu is only set in onCreateOptionsMenu.
	 */
	private void showActionsToolbar(boolean show) {
		deleteMenu.setVisible(show);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (adapter != null && adapter.getCreditors() != null) {
			// Saves whatever the adapter shows, so a filtered search result is what comes back on
			// restore. The cast holds because the adapter only ever gets fullList or searchList,
			// which are both ArrayLists.
			outState.putSerializable(DATA_CREDITOR_LIST,
					(Serializable) adapter.getCreditors());
			outState.putInt(DATA_CREDITOR_SELECTED, selectedCreditorIndex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.payment_creditor_menu, menu);

		editMenu = menu.findItem(R.id.edit);
		deleteMenu = menu.findItem(R.id.delete);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.search);
		searchView = (SearchView) searchItem.getActionView();
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String query) {
					// Typing before any list is loaded does nothing.
					if (adapter == null) {
						return true;
					}
					// Any query change leaves selection mode, because row positions change.
					adapter.setSelectedPosition(-1);
					if (TextUtils.isEmpty(query)) {
						adapter.setCreditors(fullList);
						adapter.notifyDataSetChanged();
					} else {
						searchList.clear();
						// A name match ignores case; otherwise the resource id must contain the
						// query exactly as typed. For example, query "Ann" matches the name
						// "anna", and query "1234" matches the id "00123456".
						for (CreditorPayment<?> creditor : fullList) {
							if (creditor.getName()
								.toLowerCase()
								.contains(query.toLowerCase())) {
								searchList.add(creditor);
							} else {
								if (creditor.getCreditorResource()
									.getId()
									.contains(query)) {
									searchList.add(creditor);
								}
							}
						}
						adapter.setCreditors(searchList);
						adapter.notifyDataSetChanged();
					}
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String text) {
					// Returning false after clearing focus lets the SearchView go on with its
					// default submit handling.
					searchView.clearFocus();
					return false;
				}

			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == R.id.edit) {
			// Edit is consumed without any action.
			return true;
		}
		if (itemId == R.id.delete) {

			callback.onShowConfirmDeletionDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void getCreditors() {

		// A retained instance that already has an adapter rebinds its existing list instead of
		// fetching again.
		if (adapter != null) {
			setCreditors(adapter.getCreditors());
		} else {
			doGetCreditors();
		}
	}

	private void doGetCreditors() {

		// If a fetch or a delete is already running, this call is a no-op.
		if (isRunning()) {
			return;
		}
		running();
		showProgressIndicator();
		// When the adapter holds fullList itself, clearing it also empties the shown list, and the
		// notify redraws the list empty until new data arrives.
		fullList.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		if (CreditorPaymentType.TRANSFER_DK.equals(CreditorPaymentType.getFrom(getArguments()))) {

			TransferService.getCreditorTransferList(
					new AbstractResponseListener<CreditorListTransfer[]>(this) {

						@Override
						public void success(final CreditorListTransfer[] creditors) {

							// Each creditor's payments become separate rows, each stamped with the
							// creditor's name and id. Two creditors with two payments and one
							// payment give three rows. A null array leaves the list empty.
							if (creditors != null) {

								for (CreditorListTransfer c : creditors) {
									for (CreditorPayment<PaymentResourceCreditorAccount> p : c.getPayments()) {
										p.setCreditorName(c.getName());
										p.setCreditorId(c.getCreditorId());
										fullList.add(p);
									}
								}

								setCreditors(fullList);
							}
						}

						@Override
						public void done() {
							// Clears the running flag and hides the progress indicator, so another
							// fetch or delete can start.
							stopped();
							hideProgressIndicator();
						}
					});

		} else if (CreditorPaymentType.PAYMENTCARD.equals(CreditorPaymentType.getFrom(getArguments()))) {

			TransferService.getCreditorPaymentCardList(
					new AbstractResponseListener<CreditorListPaymentCard[]>(this) {

						@Override
						public void success(final CreditorListPaymentCard[] creditors) {

							if (creditors != null) {

								// Same splitting into payments as for transfers, applied to
								// payment-card creditors.
								for (CreditorListPaymentCard c : creditors) {
									for (CreditorPayment<PaymentResourceCreditorPaymentCard> p : c.getPayments()) {
										p.setCreditorName(c.getName());
										p.setCreditorId(c.getCreditorId());
										fullList.add(p);
									}
								}

								setCreditors(fullList);
							}
						}

						@Override
						public void done() {
							stopped();
							hideProgressIndicator();
						}
					});
		} else {
			Log.e(TAG, "Unknown CreditorPaymentType, or Fragment called with null"); //$NON-NLS-1$
		}
	}

	/**
	 * Creates the adapter on first use and rebinds it; the empty view shows the empty-list layout
	 * when there are no rows.
	 */
	private void setCreditors(List<CreditorPayment<?>> creditors) {

		if (adapter == null)
			adapter = new CreditorListAdapter();

		adapter.setCreditors(creditors);

		listView.setAdapter(adapter);
		
		listView.setEmptyView(getView().findViewById(R.id.empty_list_view));
	}

	private void onCreditorSeleted(CreditorPayment<?> creditor) {

		callback.onCreditorSelected(creditor);
	}

	/**
	 * Returns true when the press was used to leave selection mode, and false otherwise.
	 */
	public boolean onBackPressed() {
		if (adapter != null && adapter.getSelectedPosition() != -1) {
			adapter.setSelectedPosition(-1);
			adapter.notifyDataSetInvalidated();
			return true;
		}

		return false;
	}

	private void updating(boolean updating) {
		this.updating = updating;
		listView.setEnabled(updating ? false : true);
	}

	/**
	 * Expects a selected row: the item is read before the selection is cleared, since getItem(-1)
	 * would fail.
	 */
	public void deleteConfirmed() {
		updating(true);
		delete(adapter.getItem(adapter.getSelectedPosition()));
		adapter.setSelectedPosition(-1);
		adapter.notifyDataSetInvalidated();

		if (actionMode != null) {
			actionMode.finish();
		}
	}

	private void delete(CreditorPayment<?> creditor) {
		// Does nothing while another fetch or delete is running.
		if (isRunning()) {
			return;
		}
		showProgressIndicator();
		running();
		
		TransferService.deleteCreditorPayment(new AbstractResponseListener<StatusMessage>(this) {
			// Set in success, so that done refetches the list only after a successful deletion.
			boolean success = false;

			@Override
			public void success(StatusMessage message) {
				DefaultToast.showShortToast(R.string.creditors_deleted_label);
				success = true;
			}

			@Override
			public void done() {
				stopped();
				updating(false);
				hideProgressIndicator();

				if (success) {
					doGetCreditors();
				}

			}
		}, creditor);

	}

	/**
	 * Adapter over whichever list it is given, the full list or a search result, plus the selected
	 * row; -1 means not in selection mode.
	 */
	private class CreditorListAdapter extends BaseAdapter {

		private List<CreditorPayment<?>> creditors;
		private int selectedPosition = -1;

		public List<CreditorPayment<?>> getCreditors() {
			return creditors;
		}

		public void setCreditors(List<CreditorPayment<?>> creditors) {
			this.creditors = creditors;
			notifyDataSetChanged();
		}

		/**
		 * Changing the selection also shows or hides the delete menu item.
		 */
		public void setSelectedPosition(int position) {
			selectedPosition = position;
			if (position != -1) {
				showActionsToolbar(true);
			} else {
				showActionsToolbar(false);
			}
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		@Override
		public int getCount() {
			return (getCreditors() == null) ? 0 : getCreditors().size();
		}

		@Override
		public CreditorPayment<?> getItem(int position) {
			return getCreditors().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they change whenever the list is filtered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.creditor_listitem, null);
			}

			ViewHolder.getTextView(convertView, R.id.primaryLeft)
				.setText(getItem(position).getName());

			// A null amount blanks the right-hand text, so a recycled row shows no stale amount.
			if (getItem(position).getAmount() != null) {
				String s=getBankConfiguration().formatAmount(getItem(position).getAmount(), true);
				ViewHolder.getTextView(convertView, R.id.primaryRight).setText(s);

			} else {
				ViewHolder.getTextView(convertView, R.id.primaryRight).setText(""); //$NON-NLS-1$

			}

			/**
			 * Account number: formatted, unless the destination is a payment card
			 * and the bank has no payment card format; then shown as is.
			 */
			if (getBankConfiguration().formatTypePaymentCard() || getItem(position).getCreditorResource()
				.getPaymentResourceType()
				.equals(PaymentResourceType.ACCOUNT)) {

				/** account with formatting */
				ViewHolder.getTextView(convertView, R.id.secondaryLeft)
					.setText(getBankConfiguration().getAccountIdFormatter()
						.formatAccount(getItem(position).getCreditorResource()
						.getId()));
			} else {
				/** payment card + no formatting */
				ViewHolder.getTextView(convertView, R.id.secondaryLeft)
					.setText(getItem(position).getCreditorResource()
						.getId());
			}

			RadioButton radioButton = (RadioButton) ViewHolder.get(convertView, R.id.radioButton);
			// In selection mode every row shows its radio button and only the selected row is
			// checked; otherwise all radio buttons are hidden and unchecked.
			if (selectedPosition != -1) {
				radioButton.setVisibility(View.VISIBLE);
				radioButton.setChecked((position == selectedPosition) ? true : false);
			} else {
				radioButton.setVisibility(View.GONE);
				radioButton.setChecked(false);

			}

			return convertView;
		}
	}

	/**
	 * Implemented by the host activity; it receives the tapped payment and the request to confirm
	 * deletion.
	 */
	interface Callback {
		void onCreditorSelected(CreditorPayment<?> creditor);

		void onShowConfirmDeletionDialog();
	}

	@Override
	protected AbstractTaskActivity.Overlay getOverlay() {

		// The overlay is shown every time rather than once, and closing it records the closed
		// state.
		return new AbstractTaskActivity.Overlay() {

			@Override
			public void overlayClosed() {
				setOverlayClosed(true);
			}

			@Override
			public int getResourceId() {
				return R.layout.overlay_creditor;
			}

			@Override
			public boolean onlyShowOnce() {
				return false;
			}

		};
	}

}
