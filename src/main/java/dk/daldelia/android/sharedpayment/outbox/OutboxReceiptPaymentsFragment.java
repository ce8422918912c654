/*
 * Shows the outbox receipt payments for one payments id, fetched through OutboxService and grouped
 * into rejected, waiting and approved sections. On a fresh start or a swipe-to-refresh,
 * loadPaymentsAndRefreshView starts a request, and the running flag from the base class allows
 * only one at a time. When the request ends, getOutboxReceiptPaymentsItemList turns the stored
 * result into a flat list of header, payment and empty rows, and refreshView hands that list to
 * the adapter. The flat list is kept in the instance state and reused when the fragment is
 * recreated, so no request is made then. Tapping a payment row passes its LineItem to the hosting
 * activity through Callback.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.sharedpayment.DividerItemDecoration;
import dk.daldelia.android.sharedpayment.HeaderOneLineWithCounter;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.outbox.model.LineItem;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceiptPaymentItemViewModel;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceiptPayments;

import java.util.ArrayList;
import java.util.List;

public class OutboxReceiptPaymentsFragment extends AbstractTaskFragment {

    /**
     * Both bundle keys are prefixed with the class name so they stay distinct from other keys in
     * the same bundle.
     */
    private static final String DATA_RECEIPT_PAYMENTS_ID = OutboxReceiptPaymentsFragment.class.getName() + ".DATA_RECEIPT_PAYMENTS_ID";
    private static final String DATA_RECEIPT_PAYMENTS = OutboxReceiptPaymentsFragment.class.getName() + ".DATA_RECEIPT_PAYMENTS";

    /**
     * Row kinds are stored in each item view model and returned by getItemViewType.
     * onCreateViewHolder and onBindViewHolder switch on them to choose the layout and holder.
     */
    private static final int VIEW_TYPE_RECEIPT_PAYMENT = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_EMPTY = 2;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private Callback mListener;

    /**
     * Holds the last non-null service result. A null response keeps the previous value, so that
     * refresh redraws the old data.
     */
    private OutboxReceiptPayments mReceiptPayments;
    /**
     * The flat row list the adapter shows. getOutboxReceiptPaymentsItemList rebuilds it, and
     * onSaveInstanceState saves it.
     */
    private ArrayList<OutboxReceiptPaymentItemViewModel> mReceiptPaymentsItemList;

    public static AbstractTaskFragment newInstance(String paymentsId) {
        AbstractTaskFragment fragment = new OutboxReceiptPaymentsFragment();

        Bundle arguments = new Bundle();
        // The id is put as a Serializable but read back with getString in getReceiptPaymentsId; a
        // String satisfies both.
        arguments.putSerializable(DATA_RECEIPT_PAYMENTS_ID, paymentsId);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement Callback, or this cast throws ClassCastException
        // during attach.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.outbox_receipt_list_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // getView is set here because onCreateView returned the inflated root before
        // onActivityCreated runs.
        mRecyclerView = (RecyclerView) getView().findViewById(android.R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // Only a fresh start queries the service. After recreation the saved rows are put in an
        // adapter first, so refreshView finds that adapter and only notifies it.
        if (savedInstanceState == null) {
            loadPaymentsAndRefreshView();
        } else {
            mReceiptPaymentsItemList = (ArrayList<OutboxReceiptPaymentItemViewModel>) savedInstanceState.getSerializable(DATA_RECEIPT_PAYMENTS);
            OutboxReceiptPaymentsAdapter adapter = new OutboxReceiptPaymentsAdapter(mReceiptPaymentsItemList);
            mRecyclerView.setAdapter(adapter);
            refreshView(mReceiptPaymentsItemList);
        }


        // A swipe that arrives while a request is running returns early in
        // loadPaymentsAndRefreshView. The running request's done still stops the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPaymentsAndRefreshView();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(DATA_RECEIPT_PAYMENTS, mReceiptPaymentsItemList);
    }

    /**
     * Starts one receipt-payments request for the id from the arguments, then rebuilds and redraws
     * the rows when it ends.
     */
    protected void loadPaymentsAndRefreshView() {
        if (isRunning()) {
            return;
        }

        // The swipe spinner already shows progress, so the separate indicator is shown only for
        // loads not started by a swipe.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            showProgressIndicator();
        }

        // The flag is set before the request so that a second call returns at the isRunning check
        // until done clears it.
        running();
        OutboxService.getReceiptPayments(new AbstractResponseListener<OutboxReceiptPayments>(this) {
            @Override
            public void success(OutboxReceiptPayments result) {
                // A null result leaves mReceiptPayments unchanged rather than clearing the list.
                if (result != null) {
                    mReceiptPayments = result;
                }
            }

            @Override
            public void done() {
                // Clears the running flag and both progress indicators, then rebuilds the rows
                // from whatever mReceiptPayments holds now.
                stopped();
                mSwipeRefreshLayout.setRefreshing(false);
                hideProgressIndicator();
                refreshView(getOutboxReceiptPaymentsItemList());
            }
        }, getReceiptPaymentsId());
    }

    private void refreshView(ArrayList<OutboxReceiptPaymentItemViewModel> paymentsItemList) {
        // The existing adapter is reused when present, so the scroll view keeps its adapter across
        // refreshes.
        OutboxReceiptPaymentsAdapter adapter = (OutboxReceiptPaymentsAdapter) mRecyclerView.getAdapter();
        if (adapter == null) {
            adapter = new OutboxReceiptPaymentsAdapter(paymentsItemList);
            mRecyclerView.setAdapter(adapter);
        } else {
            // Swapping the list reference and calling notifyDataSetChanged redraws every row from
            // the new list.
            adapter.list = paymentsItemList;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the rows from mReceiptPayments. For statuses approved, WAITING, Received and rejected
     * in that order, the result is: rejected header, rejected item, waiting header, waiting item,
     * received item, approved header, approved item. Within a section, items keep the order of
     * getLineItems.
     */
    private ArrayList<OutboxReceiptPaymentItemViewModel> getOutboxReceiptPaymentsItemList() {

        // A new list is assigned on every call, so the saved instance state always holds the rows
        // last built.
        mReceiptPaymentsItemList = new ArrayList<>();

        ArrayList<OutboxReceiptPaymentItemViewModel> approvedReceiptPayments = new ArrayList<>();
        ArrayList<OutboxReceiptPaymentItemViewModel> waitingReceiptPayments = new ArrayList<>();
        ArrayList<OutboxReceiptPaymentItemViewModel> rejectedReceiptPayments = new ArrayList<>();

        // ### Add payments into categories
        if (mReceiptPayments != null) {
            for (LineItem receiptPayment : mReceiptPayments.getLineItems()) {
                // Upper-casing makes the match case-insensitive. Statuses other than these four
                // fall through the switch and appear in no section.
                switch (receiptPayment.getStatus().toUpperCase()) {
                    case "APPROVED":
                        approvedReceiptPayments.add(new OutboxReceiptPaymentItemViewModel(VIEW_TYPE_RECEIPT_PAYMENT, receiptPayment));
                        break;
                    case "RECEIVED":
                    case "WAITING":
                        waitingReceiptPayments.add(new OutboxReceiptPaymentItemViewModel(VIEW_TYPE_RECEIPT_PAYMENT, receiptPayment));
                        break;
                    case "REJECTED":
                        rejectedReceiptPayments.add(new OutboxReceiptPaymentItemViewModel(VIEW_TYPE_RECEIPT_PAYMENT, receiptPayment));
                        break;
                }
            }
        }

        // ### Add  headings to rejected payments
        if (rejectedReceiptPayments.size() > 0)
            rejectedReceiptPayments.add(0, new OutboxReceiptPaymentItemViewModel(
                    VIEW_TYPE_HEADER,
                    null,
                    getString(R.string.outbox_receipts_sectionheader_rejected_title),
                    mReceiptPayments.getPaymentsAmounts().getRejected())
            );

        // ### Add  headings to waiting payments
        if (waitingReceiptPayments.size() > 0) {
            // RECEIVED and WAITING items share this section, so its header shows the service's
            // waiting total plus its received total. For example, 100 waiting and 50 received give
            // 150. Header sums come from the service totals, not from adding up the shown rows.
            Amount waitingSum = new Amount(mReceiptPayments.getPaymentsAmounts().getWaiting().getValue() + mReceiptPayments.getPaymentsAmounts().getReceived().getValue());
            waitingReceiptPayments.add(0, new OutboxReceiptPaymentItemViewModel(
                    VIEW_TYPE_HEADER,
                    null,
                    getString(R.string.outbox_receipts_sectionheader_waiting_title),
                    waitingSum)
            );
        }

        // ### Add  headings to approved payments
        if (approvedReceiptPayments.size() > 0)
            approvedReceiptPayments.add(0, new OutboxReceiptPaymentItemViewModel(
                    VIEW_TYPE_HEADER,
                    null,
                    getString(R.string.outbox_receipts_sectionheader_approved_title),
                    mReceiptPayments.getPaymentsAmounts().getApproved())
            );
        // ### Add  an empty output
        if (approvedReceiptPayments.size() <= 0 && waitingReceiptPayments.size() <= 0 && rejectedReceiptPayments.size() <= 0) {
            // When every section is empty, including when no result was ever stored, a single
            // empty row with the label is shown instead.
            mReceiptPaymentsItemList.add(new OutboxReceiptPaymentItemViewModel(
                    VIEW_TYPE_EMPTY,
                    null,
                    getString(R.string.outbox_receipts_payments_empty_label),
                    null)
            );
        } else {
            // Sections are always shown in the order rejected, waiting, approved, each led by its
            // header.
            mReceiptPaymentsItemList.addAll(rejectedReceiptPayments);
            mReceiptPaymentsItemList.addAll(waitingReceiptPayments);
            mReceiptPaymentsItemList.addAll(approvedReceiptPayments);
        }

        return mReceiptPaymentsItemList;
    }

    private String getReceiptPaymentsId() {
        // Reads the id that newInstance stored in the arguments.
        return getArguments().getString(DATA_RECEIPT_PAYMENTS_ID);
    }

    /**
     * Binds the flat row list to three layouts chosen by each item's view type.
     */
    private class OutboxReceiptPaymentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * refreshView replaces this list in place rather than creating a new adapter.
         */
        private List<OutboxReceiptPaymentItemViewModel> list;

        public OutboxReceiptPaymentsAdapter(List<OutboxReceiptPaymentItemViewModel> list) {
            this.list = list;
        }

        /**
         * Holds the text views of a payment row. The whole row acts as the click target.
         */
        public class ViewHolderReceiptPayment extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView receiverTextView;
            private TextView amountTextView;
            private TextView dateTextView;

            public ViewHolderReceiptPayment(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                receiverTextView = (TextView) itemView.findViewById(R.id.receiver);
                amountTextView = (TextView) itemView.findViewById(R.id.amount);
                dateTextView = (TextView) itemView.findViewById(R.id.date);
            }

            @Override
            public void onClick(final View view) {
                // The layout manager gives the tapped view's position, which indexes the adapter's
                // current list. Only payment rows get this listener, so getReceiptPayment yields
                // that row's LineItem.
                OutboxReceiptPaymentItemViewModel listItem = OutboxReceiptPaymentsAdapter.this.list.get(mRecyclerView.getLayoutManager().getPosition(view));
                mListener.onPaymentSelected(listItem.getReceiptPayment());
            }

            public TextView getReceiverTextView() {
                return receiverTextView;
            }

            public TextView getAmountTextView() {
                return amountTextView;
            }

            public TextView getDateTextView() {
                return dateTextView;
            }
        }

        public class ViewHolderHeader extends RecyclerView.ViewHolder {
            public HeaderOneLineWithCounter header;

            public ViewHolderHeader(View itemView) {
                super(itemView);
                header = (HeaderOneLineWithCounter) itemView.findViewById(R.id.header);
            }

            public HeaderOneLineWithCounter getHeader() {
                return header;
            }

        }

        public class ViewHolderEmpty extends RecyclerView.ViewHolder {
            public TextView text;

            public ViewHolderEmpty(View itemView) {
                super(itemView);
                text = (TextView) itemView.findViewById(R.id.empty);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case VIEW_TYPE_RECEIPT_PAYMENT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.outbox_receipt_payment_item, parent, false);
                    return new ViewHolderReceiptPayment(view);
                case VIEW_TYPE_HEADER:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.outbox_receipt_payment_item_header, parent, false);
                    // Header and empty rows are tagged no_divider, while payment rows carry no
                    // tag.
                    view.setTag("no_divider");
                    return new ViewHolderHeader(view);
                case VIEW_TYPE_EMPTY:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.outbox_receipt_empty_item, parent, false);
                    view.setTag("no_divider");
                    return new ViewHolderEmpty(view);
                // Null is returned for any other type. The list only ever holds the three defined
                // types.
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Looks up the row at this position and fills the holder created for that row's view
            // type.
            OutboxReceiptPaymentItemViewModel item = list.get(position);
            switch (item.getViewType()) {
                case VIEW_TYPE_RECEIPT_PAYMENT:
                    ViewHolderReceiptPayment viewHolderReceiptPayment = (ViewHolderReceiptPayment) holder;
                    viewHolderReceiptPayment.getReceiverTextView().setText(item.getReceiptPayment().getDebtorAccountText());
                    viewHolderReceiptPayment.getAmountTextView().setText(item.getReceiptPayment().getAmount().getLocalizedValue());
                    // Content descriptions prefix a spoken label to the shown text, for example
                    // the amount label followed by the localized amount.
                    viewHolderReceiptPayment.getAmountTextView().setContentDescription(getString(R.string.outbox_amount_label) + " " + viewHolderReceiptPayment.getAmountTextView().getText());
                    viewHolderReceiptPayment.getDateTextView().setText(item.getReceiptPayment().getPaymentDateText());
                    viewHolderReceiptPayment.getDateTextView().setContentDescription(getString(R.string.outbox_receipts_date_contentDescription) + " " + viewHolderReceiptPayment.getDateTextView().getText());
                    break;
                case VIEW_TYPE_HEADER:
                    ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;
                    viewHolderHeader.getHeader().setTextFirst(item.getText());
                    // The header counter is formatted by the bank configuration from the sum's raw
                    // value. Payment rows use the amount's own localized value instead.
                    viewHolderHeader.getHeader().setCounter(getBankConfiguration().formatAmount(item.getSum().getValue()));
                    // The spoken header combines the title, the amount label and the formatted
                    // counter.
                    viewHolderHeader.getHeader().setContentDescription(viewHolderHeader.getHeader().getText() + " " + getString(R.string.outbox_amount_label) + " " + viewHolderHeader.getHeader().getCounter());
                    break;
                case VIEW_TYPE_EMPTY:
                    ViewHolderEmpty viewHolderHeaderOnly = (ViewHolderEmpty) holder;
                    viewHolderHeaderOnly.text.setText(item.getText());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows instead of throwing.
            return list == null ? 0 : list.size();
        }

        @Override
        public int getItemViewType(int position) {
            return list.get(position).getViewType();
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids move when rows shift after a refresh.
            return position;
        }

    }

    //# Callback
    interface Callback {
        /**
         * Implemented by the hosting activity and called with the tapped payment row's line item.
         */
        void onPaymentSelected(LineItem lineItem);
    }
}
