/*
 * Shows the outbox payments in a list and keeps a set of entity keys chosen for deletion. The
 * hosting activity must implement Callback, because onAttach casts it. While nothing is selected a
 * tap asks the callback for details; otherwise it toggles that payment's selection, and the delete
 * menu item asks the callback to show a confirmation dialog. After confirmation, deleteConfirmed
 * sends the selected keys to OutboxService and then reloads the list. The selection survives
 * recreation through the saved state, and each successful load drops keys whose payments are gone.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The payments in the outbox. A tap opens the details; a long press selects payments for deletion.
 */
public class OutboxFragment extends AbstractTaskFragment {

    /**
     * Bundle key for the selection; the class name prefix keeps it apart from other keys in the
     * same bundle.
     */
    private static final String DATA_SELECTED = OutboxFragment.class.getName() + ".DATA_SELECTED";

    public interface Callback {
        void detailsSelected(OutboxPaymentListItem[] payments, Object param);

        void onShowConfirmDeletionDialog();

        void updateOccured();
    }

    private Callback callback;
    /**
     * Starts empty rather than null, so the adapter counts zero rows before the first load
     * returns; each successful load replaces the whole array.
     */
    private OutboxPaymentListItem[] payments = new OutboxPaymentListItem[0];
    /** Entity keys of the payments selected for deletion */
    private final Set<Object> selected = new LinkedHashSet<>();
    private final OutboxAdapter adapter = new OutboxAdapter();
    /**
     * Null until the options menu is created, so every visibility update checks it first;
     * onCreateOptionsMenu then applies the selection current at that moment.
     */
    private MenuItem deleteMenu;

    public static OutboxFragment newInstance() {
        return new OutboxFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement Callback.
        callback = (Callback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The bundle holds the ArrayList copy written by onSaveInstanceState; its keys go back in
        // saved order, and the next load drops any whose payment has left the outbox.
        if (savedInstanceState != null && savedInstanceState.getSerializable(DATA_SELECTED) != null) {
            selected.addAll((ArrayList<?>) savedInstanceState.getSerializable(DATA_SELECTED));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.outbox_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A non-empty set is the selection mode: with two keys selected a tap toggles the
                // tapped row, and once the last key is deselected taps open details again.
                if (selected.isEmpty()) {
                    // Passes the whole array together with the tapped payment's key, so the
                    // receiver gets both the list and which entry was chosen.
                    callback.detailsSelected(payments, payments[position].getEntityKey());
                } else {
                    toggle(position);
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(position);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        // Loads on every activity creation, including after recreation, which is also when
        // restored keys are filtered.
        getOutbox();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as an ArrayList copy, the type onCreate casts it back to; the copy keeps the set's
        // insertion order.
        outState.putSerializable(DATA_SELECTED, new ArrayList<>(selected));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.outbox_menu, menu);
        deleteMenu = menu.findItem(R.id.action_delete);
        // The delete action is only shown while at least one payment is selected.
        deleteMenu.setVisible(!selected.isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            callback.onShowConfirmDeletionDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggle(int position) {
        final Object key = payments[position].getEntityKey();
        // remove returns false when the key was absent, so one call both deselects and decides to
        // add: a present key is removed, an absent one is added.
        if (!selected.remove(key)) {
            selected.add(key);
        }
        // Redraws the rows so their checkboxes match the new selection.
        adapter.notifyDataSetChanged();
        if (deleteMenu != null) {
            deleteMenu.setVisible(!selected.isEmpty());
        }
    }

    /**
     * Loads the outbox and shows it.
     */
    public void getOutbox() {
        showProgressIndicator();
        OutboxService.getOutbox(new AbstractResponseListener<OutboxPaymentListItem[]>(this) {
            @Override
            public void success(OutboxPaymentListItem[] result) {
                // A null result is treated as an empty outbox.
                payments = result == null ? new OutboxPaymentListItem[0] : result;
                // Selections of payments no longer in the outbox are dropped.
                List<Object> keys = new ArrayList<>();
                for (OutboxPaymentListItem payment : payments) {
                    keys.add(payment.getEntityKey());
                }
                // Example: with {A, C} selected and a reload returning A and B, the selection
                // becomes {A}.
                selected.retainAll(keys);
                if (deleteMenu != null) {
                    deleteMenu.setVisible(!selected.isEmpty());
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void done() {
                super.done();
                // Hides the indicator shown before the request once the listener reaches done.
                hideProgressIndicator();
            }
        });
    }

    /**
     * Deletes the selected payments after the user confirmed it.
     */
    public void deleteConfirmed() {
        // With nothing selected it returns without a request or progress indicator.
        if (selected.isEmpty()) {
            return;
        }
        showProgressIndicator();
        // toArray takes a snapshot of the keys at send time, in selection order.
        OutboxService.deletePayments(selected.toArray(), new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void result) {
                // The selection is cleared only on success, and then the activity is told that the
                // outbox changed.
                selected.clear();
                callback.updateOccured();
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                // The outbox is reloaded from done rather than success, so the list is fetched
                // again whichever way done is reached.
                getOutbox();
            }
        });
    }

    /**
     * Reads the fragment's payments and selected fields directly, so notifyDataSetChanged after
     * changing either is enough to refresh the rows.
     */
    private class OutboxAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return payments.length;
        }

        @Override
        public OutboxPaymentListItem getItem(int position) {
            return payments[position];
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given; otherwise it inflates outbox_list_item.
            View v = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.outbox_list_item, parent, false);
            final OutboxPaymentListItem payment = getItem(position);
            ((CheckBox) ViewHolder.get(v, R.id.selected)).setChecked(selected.contains(payment.getEntityKey()));
            ViewHolder.getTextView(v, R.id.primaryLeft).setText(payment.getLabel());
            ViewHolder.getTextView(v, R.id.secondaryLeft).setText(payment.getSubLabel());
            ViewHolder.getTextView(v, R.id.primaryRight).setText(MobilebankConfiguration.getInstance().formatAmount(payment.getAmount(), false));
            TextView date = ViewHolder.getTextView(v, R.id.secondaryRight);
            date.setText(MobilebankConfiguration.getInstance().formatDate(payment.getPaymentDate()));
            // A payment dated before today can not be paid as it is.
            date.setTextColor(payment.isPayDateValid() ? getSecondaryTextColor() : getErrorTextColor());
            return v;
        }
    }
}
