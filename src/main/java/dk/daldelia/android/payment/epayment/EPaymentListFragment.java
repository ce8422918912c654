/*
 * Lists e-payments and reloads them whenever the service reports a change. getEpayments marks the
 * fragment as running, then shows progress and asks the configured State to load. The State passes
 * the results to setEpayments and then calls serviceDone, which clears the running flag and hides
 * progress. Because calls made while running are dropped, only one load runs at a time. The change
 * listener is registered in onCreate and removed in onDestroy, and the adapter reads the shared
 * array directly.
 */
package dk.daldelia.android.payment.epayment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.integration.OnEPaymentChanged;
import dk.daldelia.android.payment.PaymentConfigurationProvider;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

/**
 * Contains the list of the e-payments. A click on an e-payment is passed on to
 * {@link Callback#onEditClicked(EPaymentViewModel, EPaymentViewModel[])}.
 */
public class EPaymentListFragment extends AbstractTaskFragment implements OnEPaymentChanged {

    private EPaymentAdapter adapter;

    /**
     * Null until the first load; the adapter reads it directly, and a click passes it whole to the
     * callback.
     */
    private EPaymentViewModel[] ePaymentViewModels;
    private Callback callback;

    interface Callback {
        void onEditClicked(EPaymentViewModel epayment, EPaymentViewModel[] epayments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy; in between, delete, pay and outbox events
        // each trigger a reload.
        EPaymentService.registerOnEPaymentChanged(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, otherwise this cast throws a
        // ClassCastException when the fragment attaches.
        callback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.accounts_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView = (ListView) getView().findViewById(android.R.id.list);

        TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
        // The empty text starts blank so that no "empty" message shows before loading;
        // setEpayments sets the label only when a load returns nothing.
        emptyView.setText("");

        listView.setEmptyView(emptyView);

        listView.setAdapter(adapter = new EPaymentAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter's item comes from the same array that is passed along, so the
                // position matches the array index.
                callback.onEditClicked(adapter.getItem(position), ePaymentViewModels);
            }

        });
        // onResume calls this again right afterwards; if this load is still running, that second
        // call returns early.
        getEpayments();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-shows the indicator when the fragment resumes while a load is still running.
        if (isRunning()) {
            showProgressIndicator();
        }
        getEpayments();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EPaymentService.unregisterOnEPaymentChanged(this);
    }

    public static EPaymentListFragment newInstance() {
        return new EPaymentListFragment();
    }

    void setEpayments(EPaymentViewModel[] epayments) {
        this.ePaymentViewModels = epayments;
        // The label is only ever set, never cleared; later non-empty data hides it, because the
        // ListView shows the empty view only while the adapter count is zero.
        if (epayments == null || epayments.length == 0) {
            ((TextView) getView().findViewById(android.R.id.empty)).setText(R.string.epayment_empty_label);
        }
        adapter.notifyDataSetChanged();
    }

    void getEpayments() {
        // Drops the request while a load is in flight; serviceDone is the only place here that
        // clears the flag.
        if (isRunning()) {
            return;
        }

        running();
        // runOnUiThread runs the block at once when called on the UI thread, and posts it
        // otherwise, so the change events may arrive on any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressIndicator();
                // Uses the provider's State, not the host activity's state field, so the fragment
                // works under any host.
                PaymentConfigurationProvider.getPaymentConfiguration().getEPaymentState().loadEPaymentsToList(EPaymentListFragment.this);
            }
        });
    }

    public void serviceDone() {
        // Clears the flag set by running() in getEpayments, which allows the next reload.
        stopped();
        hideProgressIndicator();

    }

    private class EPaymentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null array gives a count of zero, so before the first load the list shows the
            // empty view.
            return ePaymentViewModels == null ? 0 : ePaymentViewModels.length;
        }

        @Override
        public EPaymentViewModel getItem(int position) {
            return ePaymentViewModels[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.two_line_list_amount_item, parent, false);
            }
            EPaymentViewModel ePayment = getItem(position);
            ViewHolder.getTextView(convertView, R.id.text1).setText(ePayment.getLabel());
            // Amount, date and currency text all come from the bank configuration's formatters;
            // the amount is formatted with false as its second argument.
            ViewHolder.getTextView(convertView, R.id.amount)
                    .setText(getBankConfiguration().formatAmount(ePayment.getAmount(), false));
            ViewHolder.getTextView(convertView, R.id.text2)
                    .setText(getBankConfiguration().formatDate(ePayment.getPaymentDate()));
            ViewHolder.getTextView(convertView, R.id.currency)
                    .setText(getBankConfiguration().formatAmountCurrency(ePayment.getCurrency()));
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids shift whenever the array is replaced.
            return position;
        }
    }

    /**
     * Each of the three change events simply reloads the whole list.
     */
    @Override
    public void onEPaymentDeleted() {
        getEpayments();
    }

    @Override
    public void onEPaymentPayed() {
        getEpayments();
    }

    @Override
    public void onEPaymentOutboxed() {
        getEpayments();
    }

}
