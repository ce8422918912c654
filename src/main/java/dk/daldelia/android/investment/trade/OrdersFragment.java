/*
 * Shows the user's trade orders in one list split into an active group and a completed group, and
 * lets a swipe reload them. On first setup, loadData builds a fresh TradeOrderAdapter with both
 * groups and calls getOrders. getOrders marks both groups as loading, turns off swipe-to-refresh
 * and asks TradeService for the orders. On success, setOrders turns each array into adapter rows
 * with a completed flag. The done callback then clears the loading state and turns swipe back on.
 * The adapter field is shared state: each reload replaces it, so the list must be given the new
 * adapter afterwards.
 */
package dk.daldelia.android.investment.trade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.integration.TradeService;
import dk.daldelia.android.investment.model.TradeOrderListItem;
import dk.daldelia.android.investment.model.TradeOrders;

import java.util.ArrayList;
import java.util.List;

public class OrdersFragment extends AbstractTaskFragment {

    private static final String GROUP_ACTIVE = "GROUP_ACTIVE";
    private static final String GROUP_COMPLETED = "GROUP_COMPLETED";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TradeOrderAdapter mTradeOrderAdapter;

    static OrdersFragment newInstance() {
        return new OrdersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.orders_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ListView listView = (ListView) findViewById(R.id.investment_orders_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter row at the tapped position carries the model item that
                // OrderDetailsActivity is launched with.
                TradeOrderAdapter.TradeOrderAdapterListItem listItem = (TradeOrderAdapter.TradeOrderAdapterListItem) mTradeOrderAdapter.getItem(position);
                startActivity(OrderDetailsActivity.getLauncherIntent(getContext(), listItem.getTradeOrderListItem()));
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.investement_swipe_to_refesh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // loadData swaps in a brand-new adapter, so the list has to be pointed at it on
                // the next line or it would keep showing the old rows.
                OrdersFragment.this.loadData(true);
                listView.setAdapter(mTradeOrderAdapter);
                // Hides the swipe spinner straight away instead of waiting for the request to
                // finish.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        // The adapter field is kept in the fragment, so a load starts only when no adapter exists
        // yet.
        if (mTradeOrderAdapter == null) {
            loadData(false);
        }

        listView.setAdapter(mTradeOrderAdapter);
        // If a request is still running when the view is set up again, swipe stays off until done
        // re-enables it.
        mSwipeRefreshLayout.setEnabled(!mTradeOrderAdapter.isLoading());
    }

    private void loadData(boolean reload) {
        mTradeOrderAdapter = new TradeOrderAdapter();
        mTradeOrderAdapter.addGroup(GROUP_ACTIVE, new TradeOrderAdapterGroup(getString(R.string.investment_activeorders_header), getString(R.string.investment_trade_orders_active_empty_label)));
        mTradeOrderAdapter.addGroup(GROUP_COMPLETED, new TradeOrderAdapterGroup(getString(R.string.investment_todaytradehistory_header), getString(R.string.investment_trade_orders_completed_empty_label)));

        getOrders(reload);
    }

    private void getOrders(final boolean reload) {
        // Skips a second request while the current adapter reports that it is loading.
        if (mTradeOrderAdapter.isLoading()) {
            return;
        }
        mSwipeRefreshLayout.setEnabled(false);
        // Both groups are put into the loading state before the request and taken out of it
        // together in done.
        mTradeOrderAdapter.loading(GROUP_COMPLETED);
        mTradeOrderAdapter.loading(GROUP_ACTIVE);

        // The reload flag is passed unchanged to TradeService: false on first load, true on swipe.
        TradeService.getOrders(new AbstractResponseListener<TradeOrders>(OrdersFragment.this) {
            @Override
            public void success(TradeOrders data) {
                OrdersFragment.this.setOrders(data);
            }

            @Override
            public void done() {
                mTradeOrderAdapter.done(GROUP_COMPLETED);
                mTradeOrderAdapter.done(GROUP_ACTIVE);
                mSwipeRefreshLayout.setEnabled(true);
            }
        }, reload);
    }

    private void setOrders(TradeOrders orders) {
        // With a null response nothing is added, and the groups keep only what loadData gave them.
        if (orders == null) {
            return;
        }

        // A null or empty array adds no rows for that group.
        if (orders.getActive() != null && orders.getActive().length > 0) {
            mTradeOrderAdapter.addData(GROUP_ACTIVE, getOrdersAsListItems(orders.getActive(), false));
        }
        if (orders.getCompleted() != null && orders.getCompleted().length > 0) {
            mTradeOrderAdapter.addData(GROUP_COMPLETED, getOrdersAsListItems(orders.getCompleted(), true));
        }
    }

    private List<TradeOrderAdapter.TradeOrderAdapterListItem> getOrdersAsListItems(TradeOrderListItem[] listItem, boolean completed) {
        List<TradeOrderAdapter.TradeOrderAdapterListItem> listItems = new ArrayList<>();
        for (TradeOrderListItem item : listItem) {
            // Changes the model object itself, so the flag travels with it into
            // OrderDetailsActivity, e.g. every item from getCompleted() gets true.
            item.setCompleted(completed);
            listItems.add(new TradeOrderAdapter.TradeOrderAdapterListItem(item));
        }
        return listItems;
    }
}
