/*
 * Lists the favorite securities stored in FavoritesArchive, enriched with quote data.
 * loadFavorites reads the favorites, groups them by source and sends one getQuotes request per
 * source. Each response copies quotes onto the matching stored models and rebuilds a static
 * adapter, with a no-content message shown when there are no favorites. Change notifications from
 * the archive are posted through a Handler to reload the list, and selecting an item opens its
 * security details.
 */
package dk.daldelia.android.investment.favorites;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OnFavoritesChanged;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.integration.SecuritySearchService;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.security.SecurityDetailsActivity;
import dk.daldelia.android.ui.RecyclerListItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Favorites Fragment displaying the FavoriteList feature in a list
 */
public class FavoriteListFragment extends AbstractTaskFragment implements OnFavoritesChanged,
        FavoritesListRecyclerAdapter.Callback {

    /**
     * Created with the fragment and bound to that thread's looper; onFavoriteChanged posts through
     * it so the reload runs from its queue rather than inside the archive's callback.
     */
    private Handler mHandler = new Handler();

    /**
     * The list returned by getFavorites; setQuoteData writes quote data into its elements, and
     * onFavoritesLoaded builds the rows from it.
     */
    private ArrayList<SecurityModel> mSecurities;
    private RecyclerView mRecyclerView;
    private View mEmptyView;

    public static FavoriteListFragment newInstance() {
        return new FavoriteListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorites_widget, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView = findViewById(R.id.favoritesListWidgetRecyclerView);
        mEmptyView = findViewById(android.R.id.empty);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), RecyclerView.VERTICAL));

        //padding from the padding and item padding dimensions, divided by the display density
        int padding = (int)
                ((getResources().getDimension(R.dimen.padding) +
                        getResources().getDimension(R.dimen.listview_item_padding))
                        / getResources().getDisplayMetrics().density);
        mRecyclerView.setPadding(padding, padding, padding, padding);

        //favoritesFrame
        RelativeLayout rl = findViewById(R.id.favoritesListFrame);
        // The cast holds only while this layout's parent is a FrameLayout; another parent type
        // would throw ClassCastException here.
        FrameLayout.LayoutParams favoritesFrameLayoutParams = (FrameLayout.LayoutParams) rl.getLayoutParams();
        favoritesFrameLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        rl.setLayoutParams(favoritesFrameLayoutParams);

        loadFavorites();

        // Registered once per view and unregistered in onDestroyView, so a recreated view does not
        // leave a stale registration behind.
        FavoritesArchive.registerOnFavoritesChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FavoritesArchive.unregisterOnFavoritesChanged(this);
    }

    /**
     * Skipped while a quote load is running. An empty or null favorites list goes straight to the
     * no-content state; otherwise the indicator is shown until a quote request finishes.
     */
    private void loadFavorites() {
        if (isRunning()) {
            return;
        }

        mSecurities = FavoritesArchive.getInstance().getFavorites();

        if (mSecurities == null || mSecurities.size() <= 0) {
            onFavoritesLoaded();
        } else {
            runAndShowProgressIndicator();
            addQuoteData(mSecurities);
        }
    }

    /**
     * Groups by source so that each source is queried once. For example, A and C from source X and
     * B from source Y give {X: [A, C], Y: [B]}, which means two requests.
     */
    private void addQuoteData(ArrayList<SecurityModel> items) {
        if (items == null || items.size() == 0) return;

        HashMap<String, ArrayList<SecurityModel>> map = new HashMap<>();
        for (SecurityModel item : items) {
            if (!map.containsKey(item.getSource()))
                map.put(item.getSource(), new ArrayList<SecurityModel>());

            map.get(item.getSource()).add(item);
        }

        addQuoteData(map);
    }

    /**
     * Each request's done hides the indicator and calls stopped, so with several sources the first
     * response to finish ends the running state.
     */
    private void addQuoteData(HashMap<String, ArrayList<SecurityModel>> map) {
        if (map == null || map.size() == 0) return;

        for (Map.Entry<String, ArrayList<SecurityModel>> entry : map.entrySet()) {
            ArrayList<String> securityIds = new ArrayList<>();
            for (SecurityModel model : entry.getValue()) {
                securityIds.add(model.getId());
            }

            SecuritySearchService.getQuotes(new AbstractResponseListener<SecurityModel[]>(this) {
                @Override
                public void success(SecurityModel[] result) {
                    setQuoteData(result);
                }

                @Override
                public void error(NetworkError error, SecurityModel[] result) {
                    // A failed request still rebuilds the list, so favorites from that source
                    // appear without quote data.
                    setQuoteData(null);
                }

                @Override
                public void done() {
                    super.done();
                    hideProgressIndicator();
                    stopped();
                }
            }, entry.getKey(), securityIds);
        }
    }

    /**
     * Matches by id against every stored favorite, so each favorite with a returned id gets that
     * quote. The whole list is rebuilt after every response, once per source.
     */
    private void setQuoteData(SecurityModel[] results) {
        if (results != null) {
            for (SecurityModel result : results) {
                for (SecurityModel security : mSecurities) {
                    if (security.getId().equals(result.getId())) {
                        security.setQuoteData(result);
                    }
                }
            }
        }

        onFavoritesLoaded();
    }

    /**
     * Builds each row with a fresh FavoritesWidget.DefaultState and replaces the adapter each
     * time, rather than updating the old one.
     */
    private void onFavoritesLoaded() {
        if (mSecurities == null || mSecurities.size() < 1) {
            findViewById(R.id.favoritesListWidgetRecyclerView).setVisibility(View.GONE);
            findViewById(R.id.favoritesNoContentMessage).setVisibility(View.VISIBLE);
            return;
        }
        findViewById(R.id.favoritesListWidgetRecyclerView).setVisibility(View.VISIBLE);
        findViewById(R.id.favoritesNoContentMessage).setVisibility(View.GONE);

        int count = mSecurities.size();
        List<FavoritesListRecyclerAdapter.FavoritesListItem> favoritesListItems = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            favoritesListItems.add(new FavoritesWidget.DefaultState().getFavoriteListItem(getContext(), mSecurities.get(i)));
        }

        FavoritesListRecyclerAdapter adapter = new FavoritesListRecyclerAdapter(favoritesListItems, this, FavoritesListRecyclerAdapter.MODE_STATIC);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Deferred through the handler; if a load is still running when the post executes,
     * loadFavorites returns without reloading.
     */
    @Override
    public void onFavoriteChanged() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadFavorites();
            }
        });
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
    }

    @Override
    public void onFavoriteSelected(SecurityModel security) {
        // Passes null as the third launcher argument.
        startActivity(SecurityDetailsActivity.getLauncherIntent(getContext(), security, null));
    }

    @Override
    public void onFavoriteMoved(int fromPosition, int toPosition) {
    }

    @Override
    public void onFavoriteRemoved(final SecurityModel security) {
    }

}
