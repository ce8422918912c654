/*
 * Loads one trade order and shows its security name, ISIN and the server's label/value rows. The
 * fragment is itself the TradeOrderKey: its deposit and order ids come from its arguments, so it
 * is passed straight to TradeService. Details are reloaded on every resume. Once they arrive, the
 * options menu is rebuilt so that edit and delete appear only when the order allows them. Delete
 * first asks for confirmation through the host activity, which calls deleteOrder back. On success
 * it sets RESULT_OK and finishes the activity.
 */
package dk.daldelia.android.investment.trade;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.integration.TradeService;
import dk.daldelia.android.investment.model.TradeOrderDetails;
import dk.daldelia.android.investment.model.TradeOrderKey;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.StatusMessage;

/**
 * Shows one trade order: the security and the server's detail rows, with edit and delete in the
 * menu when the order allows them.
 */
public class OrderDetailsFragment extends AbstractTaskFragment implements TradeOrderKey {

    private static final String ARG_DEPOSIT_ID = OrderDetailsFragment.class.getName() + "ARG_DEPOSIT_ID";
    private static final String ARG_TRADE_ORDER_ID = OrderDetailsFragment.class.getName() + "ARG_TRADE_ORDER_ID";

    /**
     * Null until the first load succeeds; while null, onPrepareOptionsMenu hides both the edit and
     * delete items.
     */
    private TradeOrderDetails mTradeOrderDetails;

    /**
     * The ids go into the arguments bundle rather than fields, so they survive recreation and back
     * getDepositId and getTradeOrderId.
     */
    static OrderDetailsFragment newInstance(String depositId, String tradeOrderId) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_DEPOSIT_ID, depositId);
        arguments.putString(ARG_TRADE_ORDER_ID, tradeOrderId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public String getDepositId() {
        // Reads from the arguments each time; a fragment built without newInstance has no
        // arguments and would fail here.
        return getArguments().getString(ARG_DEPOSIT_ID);
    }

    @Override
    public String getTradeOrderId() {
        return getArguments().getString(ARG_TRADE_ORDER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the custody movement details layout, so the ids used in setData are that layout's
        // movement_details ids.
        return inflater.inflate(R.layout.custody_movement_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call Android never asks the fragment to create or prepare its menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume, so an order changed elsewhere (edited, executed) shows its
        // current state.
        runAndShowProgressIndicator();
        TradeService.getOrderDetails(new AbstractResponseListener<TradeOrderDetails>(this) {
            @Override
            public void success(TradeOrderDetails data) {
                // The next line calls setData, which also stores the details for the menu and the
                // edit action.
                setData(data);
            }

            @Override
            public void done() {
                // The indicator is hidden in done() rather than in success(), so it is also hidden
                // when the request ends without data.
                stopAndHideProgressIndicator();
            }
        }, this, true);
    }

    private void setData(TradeOrderDetails data) {
        mTradeOrderDetails = data;
        // Security is optional; when it is missing, the name and ISIN views keep whatever they
        // showed before.
        if (data.getSecurity() != null) {
            setText(R.id.movement_details_name, data.getSecurity().getName());
            setText(R.id.movement_details_isin, data.getSecurity().getIsin());
        }
        LinearLayout valuesLayout = (LinearLayout) findViewById(R.id.movement_details_values);
        // Rows are cleared first because onResume reloads, and without this each resume would
        // append a duplicate set.
        valuesLayout.removeAllViews();
        if (data.getDetails() != null) {
            for (LabelValuePair pair : data.getDetails()) {
                // Inflated with attachToRoot false so the row picks up the container's layout
                // params but is added only by the addView below.
                View row = getActivity().getLayoutInflater().inflate(R.layout.custody_movement_details_item, valuesLayout, false);
                ((TextView) row.findViewById(R.id.movement_detail_row_label)).setText(pair.getLabel());
                ((TextView) row.findViewById(R.id.movement_detail_row_value)).setText(pair.getValue());
                valuesLayout.addView(row);
            }
        }
        // The details layout is made visible only here, so nothing partial shows before the first
        // response.
        findViewById(R.id.movement_details_layout).setVisibility(View.VISIBLE);
        // Makes Android call onPrepareOptionsMenu again, now with the loaded details deciding edit
        // and delete visibility.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.order_details_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // For example, details with editAllowed true and deleteAllowed false show only the edit
        // action.
        menu.findItem(R.id.action_edit_order).setVisible(mTradeOrderDetails != null && mTradeOrderDetails.isEditAllowed());
        menu.findItem(R.id.action_delete_order).setVisible(mTradeOrderDetails != null && mTradeOrderDetails.isDeleteAllowed());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_order) {
            // The loaded details are handed to the trade screen, and this screen is finished so
            // back does not return to a stale order.
            startActivity(SecurityTradeActivity.getLauncherIntent(getActivity(), mTradeOrderDetails));
            getActivity().finish();
            return true;
        } else if (item.getItemId() == R.id.action_delete_order) {
            // Nothing is deleted here; a confirmed dialog reaches OrderDetailsActivity.questionOk
            // with this code, which then calls deleteOrder.
            getTaskActivity().showConfirmationDialog(R.string.investment_order_delete_title, R.string.investment_order_delete_question, OrderDetailsActivity.REQUEST_CODE_DELETE_ORDER);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the order (signing it when the bank asks) and closes the screen when done.
     */
    void deleteOrder() {
        runAndShowProgressIndicator();
        // The fragment is passed as the TradeOrderKey identifying which order to delete.
        TradeService.deleteOrder(new AbstractTransactionResponseListener(this) {
            @Override
            public void success(StatusMessage result) {
                // RESULT_OK tells the opener the order is gone, and finishing closes the details
                // screen.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }

            @Override
            public void done() {
                // The base done() runs first, then the progress indicator is hidden.
                super.done();
                stopAndHideProgressIndicator();
            }
        }, this);
    }
}
