/*
 * Lets the user search securities by a typed query and pick one, showing the stored favourites
 * while the query is empty. Each text change or keyboard Done action goes through search, which
 * shows favourites, skips a short query, or starts an asynchronous query. A query result replaces
 * the list only if no newer search has started since, because each response checks a shared
 * operation id. Results become groups made of a header, security rows and an optional load-more
 * row, and a load-more row fetches the rest of one group through an expand call. A picked security
 * is passed on to the host activity, which must implement Callback.
 */
package dk.daldelia.android.investment.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.integration.SecuritySearchService;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.SecurityGroupModel;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.SecurityType;
import dk.daldelia.android.investment.ui.InvestmentRecyclerListItemDecoration;
import dk.daldelia.android.task.AbstractAsync;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the adapter's callback for row selection and load-more requests.
 */
public class SecuritySearchFragment extends AbstractTaskFragment implements SecurityRecyclerAdapter.Callback {

    private static final String TAG = SecuritySearchFragment.class.getSimpleName();

    /**
     * Both keys are prefixed with the full class name so they do not clash with other entries in
     * the same bundle.
     */
    private static final String DATA_INVESTMENT_SEARCH_QUERY = SecuritySearchFragment.class.getName() + "DATA_INVESTMENT_SEARCH_QUERY";
    private static final String DATA_INVESTMENT_SELECTED_CUSTODY = SecuritySearchFragment.class.getName() + "DATA_INVESTMENT_SELECTED_CUSTODY";
    /**
     * Typed queries shorter than this are not sent unless the user presses Done: "ab" waits, while
     * "abc" starts a search.
     */
    private static final int MINIMUM_QUERY_LENGTH = 3;

    private RecyclerView mSearchRecyclerView;
    private EditText mQueryView;
    private CustodyDetailsModel mCustody;
    private SecurityRecyclerAdapter mSearchRecyclerAdapter;
    private View mSearchProgressIndicator;
    /**
     * Holds one entry for each started query, and search and each query's done handler remove
     * entries; the progress indicator stays visible until it is empty.
     */
    private ArrayDeque<AbstractAsync.AsyncTaskWrapper<Void, SecurityGroupModel[]>> mSearchQueue;

    /**
     * Raised for every cleared or sent query; a response whose captured id differs from this value
     * is stale and is dropped.
     */
    private int mLatestSearchOperationId = 0;

    private Callback mCallback;
    /**
     * Query whose results are now in the list; load-more results for any other query are ignored.
     */
    private String mCurrentQuery;

    public interface Callback {
        void onSecuritySelected(final SecurityModel security);
    }

    /**
     * Gives a fragment with a null custody, so mCustody is null after onActivityCreated.
     */
    static SecuritySearchFragment newInstance() {
        return newInstance(null);
    }

    static SecuritySearchFragment newInstance(final CustodyDetailsModel custody) {
        final SecuritySearchFragment fragment = new SecuritySearchFragment();
        final Bundle args = new Bundle();
        args.putSerializable(DATA_INVESTMENT_SELECTED_CUSTODY, custody);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time rather than when a security is picked later.
        if (!(activity instanceof Callback)) {
            throw new IllegalStateException("host must implement Callback interface");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only created when absent, so a queue already on this instance is not replaced.
        if (mSearchQueue == null) {
            mSearchQueue = new ArrayDeque<>();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.security_search_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSearchRecyclerView = (RecyclerView) findViewById(R.id.searchRecyclerView);
        mSearchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mSearchRecyclerView.addItemDecoration(new InvestmentRecyclerListItemDecoration(getContext(), RecyclerView.VERTICAL));
        mSearchProgressIndicator = findViewById(R.id.searchProgressIndicator);

        mQueryView = (EditText) findViewById(R.id.investment_search_query);
        mQueryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit triggers an unforced search, so short text below the minimum length
                // leaves the list as it is.
                search(s.toString(), false);
            }
        });
        mQueryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done with non-empty text forces a search of any length and consumes the action;
                // empty text returns false so default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Editable editable = mQueryView.getText();
                    if (editable != null && editable.length() > 0) {
                        String query = editable.toString();
                        search(query, true);

                        // Hide keyboard after search has occurred
                        final InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(mQueryView.getWindowToken(), 0);
                        return true;
                    }
                }
                return false;
            }
        });

        // May be null when the fragment came from newInstance().
        mCustody = (CustodyDetailsModel) getArguments().getSerializable(DATA_INVESTMENT_SELECTED_CUSTODY);

        // The adapter and its favourites list are built once per fragment instance; when the view
        // is created again, the existing adapter is reattached with its current groups.
        if (mSearchRecyclerAdapter == null) {
            mSearchRecyclerAdapter = new SecurityRecyclerAdapter(SecuritySearchFragment.this);
            showFavorites();
        }

        mSearchRecyclerView.setAdapter(mSearchRecyclerAdapter);

        // A search still pending when the view is rebuilt shows the spinner again on the new view.
        if (!mSearchQueue.isEmpty()) {
            showSearchProgressIndicator();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // persist the search query
        super.onSaveInstanceState(outState);
        // Only a non-empty query is stored in the saved state.
        if (mQueryView != null && mQueryView.getText() != null) {
            final String query = mQueryView.getText().toString();
            if (!TextUtils.isEmpty(query)) {
                // Persist search
                outState.putSerializable(DATA_INVESTMENT_SEARCH_QUERY, query);
            }
        }
    }

    private void search(final String query, boolean forceSearch) {
        // Removes the head of the queue on every call, before any new query is queued.
        mSearchQueue.poll();
        // Cleared text raises the id so any pending response is dropped, then favourites are
        // shown. A short unforced query instead hands null to onSearchResultLoaded, which keeps
        // the list unchanged.
        if (TextUtils.isEmpty(query)) {
            mLatestSearchOperationId++;
            showFavorites();
        } else if (query.length() < MINIMUM_QUERY_LENGTH && !forceSearch) {
            // Do not search unless it has min query length or is forced
            onSearchResultLoaded(null, null);
        } else {
            // The new id makes every earlier pending query stale.
            mLatestSearchOperationId++;
            Log.d(TAG, "starting search operationId: " + mLatestSearchOperationId);
            Log.d(TAG, String.format("starting search mLatestSearchOperationId: %s, mQuery: %s", mLatestSearchOperationId, query));
            mSearchQueue.offer(SecuritySearchService.query(new AbstractResponseListener<SecurityGroupModel[]>(SecuritySearchFragment.this) {

                // Captured when the listener is created. For example, typing "abc" and then "abcd"
                // gives ids 1 and 2; if the "abc" answer arrives last, 1 differs from 2 and it is
                // dropped.
                private final int operationId = mLatestSearchOperationId;

                @Override
                public void success(SecurityGroupModel[] value) {
                    Log.d(TAG, String.format("success operationId: %s, mLatestSearchOperationId: %s, mQuery: %s", operationId, mLatestSearchOperationId, query));
                    if (operationId == mLatestSearchOperationId) {
                        // Search results still applies; if another search request has been performed this operationId would not be the latest
                        onSearchResultLoaded(query, value);
                    }
                }

                @Override
                public void done() {
                    Log.d(TAG, String.format("done operationId: %s, mLatestSearchOperationId: %s, mQuery: %s", operationId, mLatestSearchOperationId, query));
                    // Each finished query removes one entry, and the spinner is hidden only once
                    // no entries remain.
                    mSearchQueue.poll();
                    if (mSearchQueue.isEmpty()) {
                        hideSearchProgressIndicator();
                    }
                }
            }, query));
            // Shown after queuing, so done's empty check has an entry to remove.
            showSearchProgressIndicator();
        }
    }

    private void showSearchProgressIndicator() {
        mSearchProgressIndicator.setVisibility(View.VISIBLE);
    }

    private void hideSearchProgressIndicator() {
        mSearchProgressIndicator.setVisibility(View.GONE);
    }

    private void onSearchResultLoaded(final String query, SecurityGroupModel[] value) {
        // A null or empty result keeps the previous list on screen instead of blanking it.
        if (value != null) {

            if (value.length != 0) {

                // The query is recorded and the old groups are cleared before the new groups are
                // added, so load-more checks compare against this query.
                mCurrentQuery = query;
                mSearchRecyclerAdapter.clearGroupData();

                for (SecurityGroupModel item : value) {
                    SecurityRecyclerAdapter.RecyclerGroupItem recyclerGroupItem = getRecyclerGroupItem(item, query);
                    mSearchRecyclerAdapter.setGroupData(recyclerGroupItem);
                }
            } // else, do not update search result if result is empty
        }
    }

    private SecurityRecyclerAdapter.RecyclerGroupItem getRecyclerGroupItem(SecurityGroupModel item, final String query) {
        // LinkedHashMap keeps insertion order: header, then rows in server order, then load-more.
        // Rows with the same identifier share one key, so the later row replaces the earlier one
        // in its original place.
        Map<String, SecurityRecyclerAdapter.RecyclerListItem> securityRecyclerDataMap = new LinkedHashMap<>();

        // The count is the group's total, not the number of rows shown, e.g. "Type (25)" over 10
        // rows.
        final String header = String.format("%s (%s)", item.getLocalizedType(), item.getResults());
        securityRecyclerDataMap.put("HEADER", SecurityRecyclerAdapter.RecyclerListItem.createHeaderType(header));

        for (SecurityModel securityModel: item.getItems()) {
            securityRecyclerDataMap.put(securityModel.getSdcIdentifier(), new SecurityRecyclerAdapter.RecyclerListItem(securityModel));
        }

        // With 25 results and 10 items a load-more row is added; with 10 and 10 it is not.
        if (item.getResults() > item.getItems().size()) {
            securityRecyclerDataMap.put("LOADMORE", SecurityRecyclerAdapter.RecyclerListItem.createLoadmoreType(getString(R.string.app_loading_label), getString(R.string.investment_movements_loadmore)));
        }

        // The query is kept on the group so a load-more request can repeat it.
        return new SecurityRecyclerAdapter.RecyclerGroupItem(item.getType(), securityRecyclerDataMap, query);
    }

    private void showFavorites() {
        List<SecurityModel> favourites = FavoritesArchive.getInstance().getFavorites();
        Map<String, SecurityRecyclerAdapter.RecyclerListItem> securityRecyclerDataMap = new LinkedHashMap<>();
        // Same layout as a search group, but with a fixed title and the favourites as rows.
        securityRecyclerDataMap.put("HEADER", SecurityRecyclerAdapter.RecyclerListItem.createHeaderType(getString(R.string.investment_favorite_title)));

        for (SecurityModel favourite : favourites) {
            securityRecyclerDataMap.put(favourite.getSdcIdentifier(), new SecurityRecyclerAdapter.RecyclerListItem(favourite));
        }
        final String query = null;
        // The favourites group has no security type and a null query.
        SecurityRecyclerAdapter.RecyclerGroupItem recyclerGroupItem = new SecurityRecyclerAdapter.RecyclerGroupItem(null, securityRecyclerDataMap, query);
        mSearchRecyclerAdapter.setGroupData("FAVOURITES", recyclerGroupItem, true);
    }

    private void onLoadMoreLoaded(SecurityGroupModel securityGroupModel, final String query) {
        // Builds the expanded group the same way as a search group, with the header, all rows and
        // load-more only if more results remain.
        SecurityRecyclerAdapter.RecyclerGroupItem recyclerGroupItem = getRecyclerGroupItem(securityGroupModel, query);
        mSearchRecyclerAdapter.setGroupData(recyclerGroupItem);
    }

    @Override
    public void onLoadMore(SecurityType type, final SecurityRecyclerAdapter.RecyclerListItem loaderItem, final String query) {
        SecuritySearchService.expand(new AbstractResponseListener<SecurityGroupModel>(SecuritySearchFragment.this) {
            @Override
            public void success(SecurityGroupModel value) {
                // Drops the expansion if a different query's results have replaced the list since
                // the request.
                if (query.equals(mCurrentQuery)) { // Latest query for the same instance of search fragment
                    onLoadMoreLoaded(value, query);
                }
            }

            @Override
            public void done() {
                // Clears the row's running flag whether or not the result was applied.
                loaderItem.setRunning(false);
            }
        }, type, query);
    }

    @Override
    public void onSecuritySelected(SecurityModel security) {
        // Null only before onAttach has run.
        if (mCallback != null) {
            mCallback.onSecuritySelected(security);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is null if the view was never created.
        if (mSearchRecyclerAdapter != null) {
            mSearchRecyclerAdapter.onDestroy();
        }
    }
}
