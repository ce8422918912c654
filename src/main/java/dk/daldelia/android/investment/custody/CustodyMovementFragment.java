/*
 * Lists one custody's open trade orders and a paged history of its custody transactions, as two
 * groups of a single list adapter. On first creation both groups are fetched, and further history
 * pages come through a load-more footer, five rows at a time. mHistoryStart holds the offset of
 * the next page and is advanced only by a non-empty history reply. Pull-to-refresh builds a fresh
 * adapter and reloads every history row shown so far from offset zero. The swipe gesture is
 * enabled only while neither the adapter groups nor the footer are loading, and tapping a row
 * opens order or transaction details.
 */
package dk.daldelia.android.investment.custody;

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
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.integration.TradeService;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyTransaction;
import dk.daldelia.android.investment.model.TradeOrderListItem;
import dk.daldelia.android.investment.trade.OrderDetailsActivity;
import dk.daldelia.android.investment.trade.TradeOrderAdapter;
import dk.daldelia.android.investment.trade.TradeOrderAdapterGroup;
import dk.daldelia.android.investment.ui.LoadMoreFooterViewController;

import java.util.ArrayList;
import java.util.List;

public class CustodyMovementFragment extends AbstractTaskFragment {

    /**
     * Number of history rows asked for by the first load and by each load-more request.
     */
    private static final int HISTORY_PAGE_SIZE = 5;
    private static final String TAG_INVESTMENT_CUSTODY_SELECTED = CustodyMovementFragment.class.getName() + "TAG_INVESTMENT_CUSTODY_SELECTED";

    /**
     * Each constant's name() is used as the group key in the adapter, and the declaration order
     * matches the order in which loadData adds the groups.
     */
    enum AdapterGroups {
        GROUP_OPEN_ORDERS(R.string.investment_activeorders_header, R.string.investment_custody_open_orders_empty_label),
        GROUP_HISTORY(R.string.investment_tradehistory_header, R.string.investment_custody_completed_orders_empty_label);

        final int headerResource;
        final int emptyLabelResource;

        AdapterGroups(int headerResource, int emptyLabelResource) {
            this.headerResource = headerResource;
            this.emptyLabelResource = emptyLabelResource;
        }
    }

	private TradeOrderAdapter mTradesAdapter;
	private CustodyDetailsModel mSelectedCustody;
	private ListView mListViewOrdersAndTransactions;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private LoadMoreFooterViewController mLoadMoreFooterView;

    /**
     * Offset of the next history page; it stays 0 until the first non-empty history reply arrives.
     */
    private int mHistoryStart = 0;

    public CustodyMovementFragment() {
    }

    static CustodyMovementFragment newInstance(CustodyDetailsModel selected) {
        CustodyMovementFragment result = new CustodyMovementFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(TAG_INVESTMENT_CUSTODY_SELECTED, selected);
        result.setArguments(arguments);
        return result;
    }


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custody_movement_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		mSelectedCustody = (CustodyDetailsModel) getArguments().getSerializable(TAG_INVESTMENT_CUSTODY_SELECTED);
		// Without a custody in the arguments the list, refresh and footer are never set up, so the
		// screen stays unfilled.
		if (mSelectedCustody == null) {
			return;
		}

		setCustodyDetails();
		setupListView();

		setupRefreshView();

		setupLoadMoreView(savedInstanceState);

        // Loads only when no adapter exists yet, so a view re-created on the same fragment
        // instance reuses the rows already loaded.
        if(mTradesAdapter == null){
            loadData(false, mHistoryStart , HISTORY_PAGE_SIZE);
        }

		mListViewOrdersAndTransactions.setAdapter(mTradesAdapter);
		// The footer is added as a non-selectable view, so the list's click handling does not
		// treat it as a row.
		mListViewOrdersAndTransactions.addFooterView(mLoadMoreFooterView.getLoadmoreView(), null,
				false);

	}
	
	private void setupLoadMoreView(Bundle savedInstanceState) {
		// Reuses the existing controller so its state carries over; savedInstanceState is passed
		// on so the controller can restore what it saved in onSaveInstanceState.
		if (mLoadMoreFooterView == null) {
			mLoadMoreFooterView = new LoadMoreFooterViewController();
		}
		mLoadMoreFooterView.onCreateView(mListViewOrdersAndTransactions, new LoadMoreFooterViewController.OnLoadMoreListener() {

			@Override
			public void onLoadMoreRequested() {
				// Asks for the next page from the current offset; for example, after one full page
				// mHistoryStart is 5, so rows 5 to 9 are requested.
				loadMoreCustodyMovements(mHistoryStart, HISTORY_PAGE_SIZE, false);
			}
		}, savedInstanceState);
		
		mLoadMoreFooterView.setButtonLabel(getString(R.string.investment_movements_loadmore));
		mLoadMoreFooterView.setLoadLoadingLable(getString(R.string.app_loading_label));
	}

    private void setupRefreshView() {
        // retrieve the SwipeRefreshLayout instance
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.investement_swipe_to_refesh);

        // setup refresh listener which triggers new data loading
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads from 0 with a count equal to the rows shown so far; after two full pages
                // mHistoryStart is 10, so one request fetches rows 0 to 9 and the offset ends at
                // 10 again.
                loadData(true, 0, mHistoryStart);
                mListViewOrdersAndTransactions.setAdapter(mTradesAdapter);
                // The new adapter has replaced the old rows, so the footer is reset to its first
                // state.
                mLoadMoreFooterView.setState(LoadMoreFooterViewController.State.INITIAL);
                // The pull indicator is hidden at once, and adjustSwipeLayout keeps the gesture
                // disabled until both reloads report done.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        adjustSwipeLayout();
    }

	private void setupListView() {
		mListViewOrdersAndTransactions = (ListView) findViewById(R.id.investment_custody_movement_list);
		mListViewOrdersAndTransactions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position is looked up directly in the adapter, which mixes order rows
				// and custody transaction rows across the two groups.
				TradeOrderAdapter.TradeOrderAdapterListItem item = (TradeOrderAdapter.TradeOrderAdapterListItem) mTradesAdapter.getItem(position);
				if(item.getType() == TradeOrderAdapter.TradeOrderAdapterListItem.TYPE_ORDER){
					startActivity(OrderDetailsActivity.getLauncherIntent(getContext(), item.getTradeOrderListItem()));
				} else if(item.getType() == TradeOrderAdapter.TradeOrderAdapterListItem.TYPE_CUSTODY_TRANSACTION
						&& !CustodyTransaction.TransactionType.OTHER.equals(item.getCustodyTransaction().getTransactionType())){
					// Transactions of type OTHER, and items of any other type, open nothing.
					startActivity(CustodyMovementDetailsActivity.getLauncherIntent(getContext(), mSelectedCustody, item.getCustodyTransaction()));
				}
			}
		});
	}

	private void adjustSwipeLayout() {
        // Called after every change of a loading state, so the swipe gesture cannot start a
        // refresh while any group or footer load is still running.
        mSwipeRefreshLayout.setEnabled(mTradesAdapter != null && !mTradesAdapter.isLoading() && mLoadMoreFooterView != null && !mLoadMoreFooterView.isLoading());
    }

    private void loadData(boolean clearCache, int start, int pageSize) {
        // A new adapter starts with no rows and no loading flags, so both loads below pass their
        // isLoading guards.
        mTradesAdapter = new TradeOrderAdapter();
        mTradesAdapter.addGroup(AdapterGroups.GROUP_OPEN_ORDERS.name(), new TradeOrderAdapterGroup(getString(AdapterGroups.GROUP_OPEN_ORDERS.headerResource), getString(AdapterGroups.GROUP_OPEN_ORDERS.emptyLabelResource)));
        mTradesAdapter.addGroup(AdapterGroups.GROUP_HISTORY.name(), new TradeOrderAdapterGroup(getString(AdapterGroups.GROUP_HISTORY.headerResource), getString(AdapterGroups.GROUP_HISTORY.emptyLabelResource)));

        // Both requests start together and fill their own groups independently, in whatever order
        // their replies arrive.
        loadOrders(clearCache);
        loadCustodyMovements(start, pageSize, clearCache);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The footer controller saves its own state into the same bundle.
		if(mLoadMoreFooterView != null){
			mLoadMoreFooterView.onSaveInstanceState(outState);
		}
	}

    private void loadOrders(final boolean refresh) {
        // Skips a second request for this group while one is still pending.
        if(mTradesAdapter.isLoading(AdapterGroups.GROUP_OPEN_ORDERS.name())){
            return;
        }
        // Marks the group as busy before adjustSwipeLayout runs, which disables the swipe gesture.
        mTradesAdapter.loading(AdapterGroups.GROUP_OPEN_ORDERS.name());

        adjustSwipeLayout();

        TradeService.getOpenOrders(new AbstractResponseListener<TradeOrderListItem[]>(this) {
            @Override
            public void success(TradeOrderListItem[] data) {
                onOrderDataLoaded(data);
            }

            @Override
            public void done() {
                // Clears the group's busy flag, whether the request succeeded or failed, and
                // re-evaluates the swipe gesture.
                mTradesAdapter.done(AdapterGroups.GROUP_OPEN_ORDERS.name());
                adjustSwipeLayout();
            }

        }, mSelectedCustody, refresh);
    }

    private void loadCustodyMovements(final int start, final int count, boolean refresh) {
        // Guarded by the history group's busy flag, whereas load-more requests are guarded by the
        // footer's own loading state.
        if(mTradesAdapter.isLoading(AdapterGroups.GROUP_HISTORY.name())){
            return;
        }
        mTradesAdapter.loading(AdapterGroups.GROUP_HISTORY.name());

        adjustSwipeLayout();

        CustodyService.getCustodyMovements(new AbstractResponseListener<CustodyTransaction[]>(this) {
            @Override
            public void success(CustodyTransaction[] data) {
                onCustodyMovementsLoaded(data, start, count);
            }

            @Override
            public void done() {
                mTradesAdapter.done(AdapterGroups.GROUP_HISTORY.name());

                adjustSwipeLayout();
            }
        }, mSelectedCustody, start, count, refresh);
    }

    private void loadMoreCustodyMovements(final int start, final int count, boolean refresh) {
        // A tap while a page is still loading is ignored.
        if(mLoadMoreFooterView.isLoading()){
            return;
        }
        // Puts the footer into its loading state before the request, which also keeps the swipe
        // gesture disabled.
        mLoadMoreFooterView.loadMore();

        adjustSwipeLayout();

        CustodyService.getCustodyMovements(new AbstractResponseListener<CustodyTransaction[]>(this) {
            @Override
            public void success(CustodyTransaction[] data) {
                onCustodyMovementsLoaded(data, start, count);
            }

            @Override
            public void done() {
                // Returns the footer to idle once the request ends and lets the gesture become
                // available again.
                mLoadMoreFooterView.loadMoreIdle();

                adjustSwipeLayout();
            }
        }, mSelectedCustody, start, count, refresh);
    }

	private void setCustodyDetails() {
		setText(R.id.investment_custody_movement_title, mSelectedCustody.getName());
		setText(R.id.investment_custody_id, mSelectedCustody.getDisplayId());
	}

	private void onOrderDataLoaded(TradeOrderListItem[] orders) {
		// A null or empty reply adds no rows to the open-orders group.
		if (orders != null && orders.length != 0) {
			List<TradeOrderAdapter.TradeOrderAdapterListItem> items = new ArrayList<>(orders.length);
			for (TradeOrderListItem curOrder : orders) {
				items.add(new TradeOrderAdapter.TradeOrderAdapterListItem(curOrder));
			}
			mTradesAdapter.addData(AdapterGroups.GROUP_OPEN_ORDERS.name(), items);
		}
	}

    private void onCustodyMovementsLoaded(CustodyTransaction[] movements, final int start, final int count) {
		// An empty reply means there are no more rows, so the footer stops offering more and the
		// offset is left unchanged.
		if (movements == null || movements.length == 0) {
			mLoadMoreFooterView.loadMoreDone();
		} else {
			// A short page also marks the end; for example, 3 rows returned for a count of 5 ends
			// paging, while a full page of 5 leaves the footer ready for another request.
			if (movements.length < count) {
				mLoadMoreFooterView.loadMoreDone();
			} else {
				mLoadMoreFooterView.loadMoreIdle();
			}
            // Moves to just past the rows requested, so after a refresh it follows all rows
            // reloaded.
            mHistoryStart = start + count;
			List<TradeOrderAdapter.TradeOrderAdapterListItem> items = new ArrayList<>(movements.length);
			for (CustodyTransaction curTrans : movements) {
				items.add(new TradeOrderAdapter.TradeOrderAdapterListItem(curTrans));
			}
			// Rows are appended to the history group, so each page adds to the ones already
			// listed.
			mTradesAdapter.addData(AdapterGroups.GROUP_HISTORY.name(), items);
		}
	}
}
