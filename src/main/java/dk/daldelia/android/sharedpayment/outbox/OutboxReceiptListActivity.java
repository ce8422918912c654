/*
 * Lists outbox receipts loaded from OutboxService and opens a receipt's payments in
 * OutboxReceiptPaymentsFragment, which replaces the content frame and is added to the back stack.
 * The list is a plain view, not a fragment, so a back-stack listener hides it while any entry is
 * on the stack and shows it again when the stack is empty. Loaded receipts are wrapped in view
 * models and kept in a serializable ArrayList that is saved with the instance state, so a
 * recreated activity shows them without loading again.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.outbox.model.LineItem;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceipt;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceiptItemViewModel;

import java.util.ArrayList;

/**
 * The receipts of the payment batches the bank has received from the outbox; a tap shows the payments of a receipt.
 */
public class OutboxReceiptListActivity extends AbstractTaskActivity implements OutboxReceiptPaymentsFragment.Callback {

    /**
     * Bundle key under which the receipt list is saved and restored.
     */
    private static final String DATA_RECEIPTS = OutboxReceiptListActivity.class.getName() + ".DATA_RECEIPTS";
    /**
     * Tag given to the payments fragment when it replaces the content.
     */
    private static final String TAG_PAYMENTS = OutboxReceiptListActivity.class.getName() + ".TAG_PAYMENTS";

    /**
     * The adapter reads this field on every call, so replacing the list on restore needs only a
     * notifyDataSetChanged.
     */
    private ArrayList<OutboxReceiptItemViewModel> receipts = new ArrayList<>();
    private ReceiptAdapter adapter;

    public static Intent getLauncherIntent(final Context context) {
        return new Intent(context, OutboxReceiptListActivity.class);
    }

    @Override
    protected int getTitleId() {
        return R.string.outbox_receipts_list_label;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView list = (ListView) getLayoutInflater().inflate(R.layout.outbox_receipt_list, getMainContentFrame(), false);
        // Inserted at index 0 of the content frame, ahead of its existing children.
        getMainContentFrame().addView(list, 0);
        adapter = new ReceiptAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap adds one back stack entry; the fragment receives only the receipt's id.
                getSupportFragmentManager().beginTransaction()
                        .replace(getMainContentFrameResourceId(), OutboxReceiptPaymentsFragment.newInstance(receipts.get(position).getReceipt().getId()), TAG_PAYMENTS)
                        .addToBackStack(null)
                        .commit();
            }
        });
        // The receipt list is a plain view in the content frame: hidden while a receipt's payments show.
        getSupportFragmentManager().addOnBackStackChangedListener(new androidx.fragment.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                list.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        // Also set once here because after recreation the back stack may already hold a payments
        // fragment, and the listener only fires on later changes.
        list.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
        if (savedInstanceState != null && savedInstanceState.getSerializable(DATA_RECEIPTS) != null) {
            // This unchecked cast holds because onSaveInstanceState stores this same field under
            // this key.
            receipts = (ArrayList<OutboxReceiptItemViewModel>) savedInstanceState.getSerializable(DATA_RECEIPTS);
            adapter.notifyDataSetChanged();
        } else {
            // Only a fresh start loads from the service; a restored activity reuses the saved
            // receipts.
            loadReceipts();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_RECEIPTS, receipts);
    }

    private void loadReceipts() {
        showProgressIndicator();
        OutboxService.getReceipts(new AbstractResponseListener<OutboxReceipt[]>(this) {
            @Override
            public void success(final OutboxReceipt[] result) {
                // Cleared before refilling, so a reload replaces the list instead of appending,
                // and a null result leaves it empty.
                receipts.clear();
                if (result != null) {
                    for (OutboxReceipt receipt : result) {
                        receipts.add(new OutboxReceiptItemViewModel(receipt));
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
            }
        });
    }

    @Override
    public void onPaymentSelected(final LineItem lineItem) {
        // The payment lines already show all the app reads of a payment.
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        // The screen is available only when the service configuration enables the outbox.
        return serviceConfiguration.isOutbox();
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    private class ReceiptAdapter extends ArrayAdapter<OutboxReceiptItemViewModel> {

        ReceiptAdapter() {
            // Resource 0 is never used because getView inflates its own layout; getCount and
            // getItem are overridden as well, so the ArrayAdapter's own list stays empty and the
            // receipts field is the only data.
            super(OutboxReceiptListActivity.this, 0);
        }

        @Override
        public int getCount() {
            return receipts.size();
        }

        @Override
        public OutboxReceiptItemViewModel getItem(int position) {
            return receipts.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View v = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.outbox_receipt_item, parent, false);
            // Shows the received date text, and the total payment count or empty text when the
            // counts are missing.
            final OutboxReceipt receipt = getItem(position).getReceipt();
            ((TextView) v.findViewById(R.id.primaryLeft)).setText(receipt.getReceivedDateText());
            ((TextView) v.findViewById(R.id.primaryRight)).setText(receipt.getPaymentsCounts() == null ? ""
                    : String.valueOf(receipt.getPaymentsCounts().getTotal()));
            return v;
        }
    }
}
