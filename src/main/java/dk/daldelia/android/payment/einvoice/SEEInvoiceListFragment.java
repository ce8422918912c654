/*
 * Shows a pull-to-refresh list of e-invoices split into an active section (new invoices) and a
 * signed section (paid invoices). On first creation it asks EInvoiceService for the invoices and
 * stores the response in mEInvoiceList. getEInvoiceItemList then flattens that response into a
 * list of view models (headers, invoice rows and empty placeholders), and the inner adapter draws
 * each one by its view type. The flattened list is saved in the instance state and restored on
 * recreation without asking the service again. Taps go to the hosting activity, which must
 * implement Callback: active rows select the invoice, and signed rows ask for the specification
 * PDF.
 */
package dk.daldelia.android.payment.einvoice;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.einvoice.model.EInvoiceItemViewModel;
import dk.daldelia.android.payment.einvoice.model.EInvoiceListSE;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;
import dk.daldelia.android.payment.einvoice.service.EInvoiceService;
import dk.daldelia.android.sharedpayment.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class SEEInvoiceListFragment extends AbstractTaskFragment {
	/**
	 * One key serves two separate bundles: the arguments hold an EInvoiceSE array under it, and
	 * the saved state holds the flattened view-model list.
	 */
	private static final String DATA_EINVOICE_LIST = SEEInvoiceListFragment.class.getName() + ".eInvoiceList";

	/**
	 * These view types are passed into EInvoiceItemViewModel and switched on by the adapter both
	 * to inflate and to bind, so each must stay distinct.
	 */
	private static final int VIEW_TYPE_EINVOICE_ACTIVE = 0;
	private static final int VIEW_TYPE_EINVOICE_SIGNED = 1;
	private static final int VIEW_TYPE_HEADER = 2;
	private static final int VIEW_TYPE_EMPTY = 3;
	private Callback mListener;
	private RecyclerView mRecyclerView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Last non-null service response. A failed or empty reload leaves it unchanged, so the list is
	 * redrawn from the previous data.
	 */
	private EInvoiceListSE mEInvoiceList;
	/**
	 * Flattened rows currently shown; this list, not the raw response, is what survives
	 * recreation.
	 */
	private ArrayList<EInvoiceItemViewModel> mEInvoiceItemList;

	/**
	 * The displayed rows come from the service response in loadEInvoicesAndRefreshView, not from
	 * this argument.
	 */
	public static AbstractTaskFragment newInstance(EInvoiceSE[] list) {
		final AbstractTaskFragment f = new SEEInvoiceListFragment();
		final Bundle args = new Bundle();
		args.putSerializable(DATA_EINVOICE_LIST, list);
		f.setArguments(args);
		return f;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.einvoice_fragment, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callback, or this cast throws ClassCastException.
		mListener = (Callback) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

		// setup RecyclerView
		mRecyclerView = (RecyclerView) getView().findViewById(android.R.id.list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

		// A fresh start loads from the service. A recreation rebuilds from the saved rows only, so
		// mEInvoiceList stays null until the next pull-to-refresh.
		if (savedInstanceState == null) {
			loadEInvoicesAndRefreshView();
		}
		// Rehydrate
		else {
			mEInvoiceItemList = (ArrayList<EInvoiceItemViewModel>) savedInstanceState.getSerializable(DATA_EINVOICE_LIST);
			mRecyclerView.setAdapter(new EInvoiceAdapter(mEInvoiceItemList));
			refreshView(mEInvoiceItemList);
		}

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The service cache is cleared only on a user pull; the initial load does not
				// clear it.
				EInvoiceService.clearCache();
				loadEInvoicesAndRefreshView();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(DATA_EINVOICE_LIST, mEInvoiceItemList);
	}

	private EInvoiceSE[] getEInvoiceList() {
		return (EInvoiceSE[]) getArguments().getSerializable(DATA_EINVOICE_LIST);
	}

	protected void loadEInvoicesAndRefreshView() {
		// Only one request may be in flight at a time. A second pull during a load returns here,
		// and the earlier load's done callback stops the swipe spinner.
		if (isRunning()) {
			return;
		}
		// A swipe already shows its own spinner, so the extra progress indicator appears only for
		// loads not started by a swipe.
		if (!mSwipeRefreshLayout.isRefreshing()) {
			showProgressIndicator();
		}
		running();
		EInvoiceService.getEInvoices(new AbstractResponseListener<EInvoiceListSE>(this) {
			@Override
			public void success(EInvoiceListSE response) {
				if (response != null) {
					mEInvoiceList = response;
				}
			}

			@Override
			public void done() {
				// Resets the running flag and both indicators, then rebuilds the rows from
				// whatever mEInvoiceList holds, so the list is redrawn whether or not success
				// stored anything.
				stopped();
				mSwipeRefreshLayout.setRefreshing(false);
				hideProgressIndicator();
				refreshView(getEInvoiceItemList());
			}
		});
	}

	/**
	 * Keeps an existing adapter and swaps its list, instead of replacing the adapter on every
	 * reload.
	 */
	private void refreshView(ArrayList<EInvoiceItemViewModel> list) {
		final EInvoiceAdapter adapter = (EInvoiceAdapter) mRecyclerView.getAdapter();
		if (adapter == null) {
			mRecyclerView.setAdapter(new EInvoiceAdapter(list));
		} else {
			adapter.list = list;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Also stores the result in mEInvoiceList's flattened counterpart, mEInvoiceItemList. Example:
	 * with 2 new and 0 paid invoices the result is [active header(2), row, row]. With 0 new and 3
	 * paid it is [active header(0), active-empty text, signed header(3), three rows]. With none at
	 * all it is a single empty-list row.
	 */
	private ArrayList<EInvoiceItemViewModel> getEInvoiceItemList() {
		ArrayList<EInvoiceItemViewModel> list = new ArrayList<EInvoiceItemViewModel>();

		ArrayList<EInvoiceItemViewModel> active = new ArrayList<EInvoiceItemViewModel>();
		ArrayList<EInvoiceItemViewModel> signed = new ArrayList<EInvoiceItemViewModel>();

		if (mEInvoiceList != null && mEInvoiceList.getNew() != null && mEInvoiceList.getNew().size() > 0) {
			for (EInvoiceSE se : mEInvoiceList.getNew()) {
				// The creditor name becomes the row's text, and the count argument is 0 because
				// only headers use a count.
				active.add(new EInvoiceItemViewModel(VIEW_TYPE_EINVOICE_ACTIVE, se.getCreditorResource().getCreditorName(), 0, se));
			}
		}

		if (mEInvoiceList != null && mEInvoiceList.getPaid() != null && mEInvoiceList.getPaid().size() > 0) {
			for (EInvoiceSE se : mEInvoiceList.getPaid()) {
				signed.add(new EInvoiceItemViewModel(VIEW_TYPE_EINVOICE_SIGNED, se.getCreditorResource().getCreditorName(), 0, se));
			}
		}

		if (active.size() <= 0 && signed.size() <= 0) {
			list.add(new EInvoiceItemViewModel(VIEW_TYPE_EMPTY, getString(R.string.einvoice_list_empty_label)));
		} else {
			// The active header is shown whenever any invoice exists, even if the active section
			// is empty. The signed header appears only when there are signed invoices.
			list.add(new EInvoiceItemViewModel(VIEW_TYPE_HEADER, getString(R.string.einvoice_list_active_title), active.size()));
			if (active.size() > 0) {
				list.addAll(active);
			} else {
				list.add(new EInvoiceItemViewModel(VIEW_TYPE_EMPTY, getString(R.string.einvoice_list_active_empty_label)));
			}
			if (signed.size() > 0) {
				list.add(new EInvoiceItemViewModel(VIEW_TYPE_HEADER, getString(R.string.einvoice_list_signed_title), signed.size()));
				list.addAll(signed);
			}
		}

		mEInvoiceItemList = list;

		return list;
	}

	/**
	 * Implemented by the host activity; it receives the invoice behind a tapped row.
	 */
	interface Callback {
		void onEInvoiceSelected(EInvoiceSE einvoice);

		void onDownloadSpecificationPdf(EInvoiceSE einvoice);
	}

	private class EInvoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<EInvoiceItemViewModel> list;

		public EInvoiceAdapter(List<EInvoiceItemViewModel> list) {
			this.list = list;
		}

		@Override
		public int getItemCount() {
			// A null list, such as one restored from state that was never filled, shows zero rows
			// instead of throwing.
			return list == null ? 0 : list.size();
		}

		@Override
		public int getItemViewType(int position) {
			return list.get(position).getViewType();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			switch (viewType) {
				case VIEW_TYPE_EINVOICE_ACTIVE:
					final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.einvoice_item_active, parent, false);
					return new ViewHolderEInvoiceActive(itemView);
				case VIEW_TYPE_EINVOICE_SIGNED:
					final View itemViewSigned = LayoutInflater.from(parent.getContext()).inflate(R.layout.einvoice_item_signed, parent, false);
					return new ViewHolderEInvoiceSigned(itemViewSigned);
				case VIEW_TYPE_HEADER:
					final View itemViewHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.einvoice_item_header, parent, false);
					// Header and placeholder views are tagged "no_divider", while invoice rows
					// carry no tag.
					itemViewHeader.setTag("no_divider");
					return new ViewHolderHeader(itemViewHeader);
				case VIEW_TYPE_EMPTY:
					final View itemViewEmpty = LayoutInflater.from(parent.getContext()).inflate(R.layout.einvoice_item_empty, parent, false);
					itemViewEmpty.setTag("no_divider");
					return new ViewHolderEmpty(itemViewEmpty);
			}
			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			EInvoiceItemViewModel item = list.get(position);
			switch (item.getViewType()) {
				case VIEW_TYPE_HEADER:
					((ViewHolderHeader) viewHolder).header.setTextFirst(item.getText());
					break;
				case VIEW_TYPE_EMPTY:
					((ViewHolderEmpty) viewHolder).text.setText(item.getText());
					break;
				case VIEW_TYPE_EINVOICE_ACTIVE:
					final ViewHolderEInvoiceActive holderActive = (ViewHolderEInvoiceActive) viewHolder;
					holderActive.name.setText(item.getText());
					// Amounts and dates are formatted through the bank configuration from
					// AbstractTaskFragment.
					holderActive.amount.setText(getBankConfiguration().formatAmount(item.getEInvoice().getAmount(), false));
					holderActive.amount.setContentDescription(getString(R.string.form_amount_label) + " " + holderActive.amount.getText());
					holderActive.id_2.setText(item.getEInvoice().getCreditorResource().getCreditorType().name() + " " + item.getEInvoice().getCreditorResource().getId());
					// Replacing the empty string inserts a space around every character, and trim
					// drops the outer ones. For example, "123" becomes "1 2 3", so the id is
					// spoken character by character.
					holderActive.id_2.setContentDescription(getString(R.string.einvoice_id_contentDescription) + " " + item.getEInvoice().getCreditorResource().getCreditorType().name() + " " + item.getEInvoice().getCreditorResource().getId().replace("", " ").trim());
					holderActive.date.setText(getBankConfiguration().formatDate(item.getEInvoice().getPaymentDate()));
					holderActive.date.setContentDescription(getString(R.string.epayment_date_label) + " " + getBankConfiguration().formatDate(item.getEInvoice().getPaymentDate()));
					// Only dates strictly before today turn red; an invoice due today keeps the
					// default colour.
					if (item.getEInvoice().getPaymentDate().isBefore(LocalDate.now())) {
						holderActive.date.setTextColor(Color.RED);
					} else {
						// recycled holders may still show the overdue colour
						holderActive.date.setTextColor(holderActive.defaultDateColors);
					}
					break;
				// Signed rows bind the same fields but get no overdue colouring.
				case VIEW_TYPE_EINVOICE_SIGNED:
					final ViewHolderEInvoiceSigned holderSigned = (ViewHolderEInvoiceSigned) viewHolder;
					holderSigned.name.setText(item.getText());
					holderSigned.amount.setText(getBankConfiguration().formatAmount(item.getEInvoice().getAmount(), false));
					holderSigned.amount.setContentDescription(getString(R.string.form_amount_label) + " " + holderSigned.amount.getText());
					holderSigned.id_2.setText(item.getEInvoice().getCreditorResource().getCreditorType().name() + " " + item.getEInvoice().getCreditorResource().getId());
					holderSigned.id_2.setContentDescription(getString(R.string.einvoice_id_contentDescription) + " " + item.getEInvoice().getCreditorResource().getCreditorType().name() + " " + item.getEInvoice().getCreditorResource().getId().replace("", " ").trim());
					holderSigned.date.setText(getBankConfiguration().formatDate(item.getEInvoice().getPaymentDate()));
					holderSigned.date.setContentDescription(getString(R.string.epayment_date_label) + " " + getBankConfiguration().formatDate(item.getEInvoice().getPaymentDate()));
					break;
			}
		}

		public class ViewHolderHeader extends RecyclerView.ViewHolder {
			public HeaderOneLine header;

			public ViewHolderHeader(View v) {
				super(v);
				header = (HeaderOneLine) v.findViewById(R.id.header);
			}
		}

		public class ViewHolderEmpty extends RecyclerView.ViewHolder {
			public TextView text;

			public ViewHolderEmpty(View v) {
				super(v);
				text = (TextView) v.findViewById(R.id.empty);
			}
		}

		public class ViewHolderEInvoiceActive extends RecyclerView.ViewHolder implements View.OnClickListener {
			public TextView name, amount, id_2, date;
			public ColorStateList defaultDateColors;

			public ViewHolderEInvoiceActive(View v) {
				super(v);
				v.setOnClickListener(this);
				name = (TextView) v.findViewById(R.id.name);
				amount = (TextView) v.findViewById(R.id.amount);
				id_2 = (TextView) v.findViewById(R.id.id);
				date = (TextView) v.findViewById(R.id.date);
				// Captured once, before any binding, so it holds the layout's own colour for
				// restoring after an overdue row.
				defaultDateColors = date.getTextColors();
			}

			@Override
			public void onClick(View view) {
				try {
					// The position is looked up at click time from the layout manager, so it
					// indexes the list the adapter holds now, even after a refresh has swapped it.
					// An out-of-range index is logged instead of crashing.
					mListener.onEInvoiceSelected(list.get(mRecyclerView.getLayoutManager().getPosition(view)).getEInvoice());
				} catch (IndexOutOfBoundsException e) {
					Log.e(DATA_EINVOICE_LIST, "Unable to find eInvoice in current list", e);
				}
			}
		}

		/**
		 * Reuses the active holder's four text views, so the signed layout must contain the same
		 * view ids. Overriding onClick makes signed rows request the specification PDF instead of
		 * selecting the invoice.
		 */
		public class ViewHolderEInvoiceSigned extends ViewHolderEInvoiceActive implements View.OnClickListener {
			public ImageView icon;

			public ViewHolderEInvoiceSigned(View v) {
				super(v);
				v.setOnClickListener(this);
				icon = (ImageView) v.findViewById(R.id.icon);
			}

			@Override
			public void onClick(View view) {
				try {
					mListener.onDownloadSpecificationPdf(list.get(mRecyclerView.getLayoutManager().getPosition(view)).getEInvoice());
				} catch (IndexOutOfBoundsException e) {
					Log.e(DATA_EINVOICE_LIST, "Unable to find eInvoice in current list", e);
				}
			}
		}
	}
}
