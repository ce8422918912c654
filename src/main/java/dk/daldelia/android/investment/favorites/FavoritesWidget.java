/*
 * Shows the user's favorite securities from FavoritesArchive with fresh quote data. loadFavorites
 * reads the archive into mSecurities and groups the securities by source. It sends one
 * SecuritySearchService quote request per source. Each response merges quotes into mSecurities by
 * id and calls onFavoritesLoaded. That method builds a new adapter sized and configured for the
 * current layout state. Layout switches rebuild the adapter from the same list without fetching
 * again. Adapter callbacks write removals and moves back to the archive, and archive change events
 * trigger a reload through mHandler.
 */
package dk.daldelia.android.investment.favorites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OnFavoritesChanged;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.integration.SecuritySearchService;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.security.SecurityDetailsActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Widget listing favorite securities from FavoritesArchive with their quote data. The compact
 * layout shows at most FAVORITES_LIST_SIZE_STATE_WIDGET rows, and the full-screen layout state
 * shows all rows with drag and swipe.
 */
public class FavoritesWidget extends AbstractWidget implements FavoritesListRecyclerAdapter.Callback, OnFavoritesChanged {
    private final static String TAG = "FavoritesWidget";
    /**
     * The compact layout shows at most this many rows. For example, 5 favorites show 3 rows and 2
     * favorites show 2.
     */
    private static final int FAVORITES_LIST_SIZE_STATE_WIDGET = 3;
    /**
     * The Bundle key is derived from the class name.
     */
    private final static String DATA_FAVORITES = FavoritesWidget.class.getName() + ".DATA_FAVORITES";

    private RecyclerView mRecyclerView;
    private ArrayList<SecurityModel> mSecurities;
    private MenuItem mMenuItemShowall;
    private SwipeToDeleteItemTouchHelperCallback mItemTouchCallback;
    private ItemTouchHelper mItemTouchHelper;

    public FavoritesWidget(String id, boolean fullScreen, Map<String, Object> parameters) {
        super(id, fullScreen, parameters);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.favorites_widget, parent, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        mMenuItemShowall = getWidgetToolbar().getMenu().findItem(R.id.action_show_all);
        if (mMenuItemShowall != null) {
            // "Show all" stays disabled until onFavoritesLoaded finds at least one favorite.
            mMenuItemShowall.setEnabled(false);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.favoritesListWidgetRecyclerView);

        // Swipe starts disabled. The helper is not attached to the RecyclerView here; attaching
        // happens only in the full-screen branch of onFavoritesLoaded.
        mItemTouchCallback = new SwipeToDeleteItemTouchHelperCallback();
        mItemTouchCallback.setSwipeEnabled(false);
        mItemTouchHelper = new ItemTouchHelper(mItemTouchCallback);

        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), RecyclerView.VERTICAL));

        // Restore data
        if (savedInstanceState != null) {
            // loadFavorites below reads the archive again into mSecurities. So this restored list
            // remains in use only when isRunning() makes that call return early.
            mSecurities = (ArrayList<SecurityModel>) savedInstanceState.getSerializable(DATA_FAVORITES);
        }

        // Load favorites
        loadFavorites();

        // Register on database change events.
        FavoritesArchive.registerOnFavoritesChanged(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This matches the registration in onWidgetCreated, so archive events stop reaching this
        // widget after it is destroyed.
        FavoritesArchive.unregisterOnFavoritesChanged(this);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        loadFavorites();
    }

    @Override
    protected void onFullScreenLayout() {
        // Switching layouts rebuilds the adapter from the current mSecurities without a new quote
        // request.
        onFavoritesLoaded();
    }

    @Override
    protected void onWidgetLayout() {
        onFavoritesLoaded();
    }

    // #################################################################################################################
    // Instance state
    // #################################################################################################################

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);

        // The list is stored as one serialized ArrayList under DATA_FAVORITES.
        outState.putSerializable(DATA_FAVORITES, mSecurities);
    }

    // #################################################################################################################
    // Overrides
    // #################################################################################################################

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // A null configuration or a null investment section gives false.
        return serviceConfiguration != null && serviceConfiguration.getInvestment() != null && serviceConfiguration.getInvestment().isSecurity();
    }

    @Override
       public boolean isWidgetAvailable(WidgetServiceConfigurationModel operationalStatusConfiguration) {
        return operationalStatusConfiguration.isFavorites();
    }

    @Override
    protected boolean hasFooterToolbar() {
        return super.hasFooterToolbar();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.favorites_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                final int menuItemId = menuItem.getItemId();

                if (menuItemId == R.id.action_full_screen) {
                    // The widget layout state switches to full screen and any other state goes
                    // back to widget. The item title is changed to offer the opposite action.
                    if (getLayoutState() == LAYOUT_STATE_WIDGET) {
                        fullScreen();
                        menuItem.setTitle(dk.daldelia.android.account.R.string.app_showWidget_action);
                    } else {
                        widgetScreen();
                        menuItem.setTitle(dk.daldelia.android.account.R.string.app_showAll_action);
                    }
                } else if (menuItemId == R.id.action_show_all) {
                    startActivity(FavoriteListActivity.getLauncherIntent(getContext()));
                }

                // Returns false for every item, so the click is never reported as consumed.
                return false;
            }
        };
    }

    // #################################################################################################################
    // Private methods
    // #################################################################################################################

    // Update view with data from server call.
    private void onFavoritesLoaded() {
        // A null or empty list takes the else branch and shows the no-content message.
        if (mSecurities != null && mSecurities.size() >= 1) {
            findViewById(R.id.favoritesListWidgetRecyclerView).setVisibility(View.VISIBLE);
            findViewById(R.id.favoritesNoContentMessage).setVisibility(View.GONE);

            if (mMenuItemShowall != null) {
                mMenuItemShowall.setEnabled(true);
            }

            int size;
            int type;

            // Widget layout.
            if (getLayoutState() != LAYOUT_STATE_FULL_SCREEN) {
                // Set maxium number of elements
                mItemTouchCallback.setSwipeEnabled(true);
                // In widget layout the helper is detached, so no drag or swipe gesture reaches the
                // list. The height wraps the capped row count.
                mItemTouchHelper.attachToRecyclerView(null);
                mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                size = (mSecurities.size() < FAVORITES_LIST_SIZE_STATE_WIDGET) ? mSecurities.size() : FAVORITES_LIST_SIZE_STATE_WIDGET;
                type = FavoritesListRecyclerAdapter.MODE_STATIC;

            } else {
                // Show all elements
                size = mSecurities.size();
                mItemTouchCallback.setSwipeEnabled(true);
                // In full screen the list takes the container's measured height. requestLayout
                // makes the new height take effect, and the helper is attached so drag and swipe
                // work.
                mRecyclerView.getLayoutParams().height = getWidgetContainerView().getMeasuredHeight();
                mRecyclerView.requestLayout();
                mItemTouchHelper.attachToRecyclerView(mRecyclerView);
                type = FavoritesListRecyclerAdapter.MODE_MODIFYABLE;
            }

            List<FavoritesListRecyclerAdapter.FavoritesListItem> items = new ArrayList<>();
            State state = new DefaultState();
            for (int i = 0; i < size; i++) {
                items.add(state.getFavoriteListItem(getContext(), mSecurities.get(i)));
            }

            // A new adapter is made on each call. It is also handed to the touch callback so that
            // moves reach the current adapter's onItemMoved.
            FavoritesListRecyclerAdapter adapter = new FavoritesListRecyclerAdapter(items, this, type);
            mItemTouchCallback.setSwipeAndDragRecyclerAdapter(adapter);
            mRecyclerView.setAdapter(adapter);
        } else {
            findViewById(R.id.favoritesListWidgetRecyclerView).setVisibility(View.GONE);
            findViewById(R.id.favoritesNoContentMessage).setVisibility(View.VISIBLE);
        }
    }

    private void loadFavorites() {
        // A load already in progress makes this call do nothing.
        if (isRunning()) {
            return;
        }

        mSecurities = FavoritesArchive.getInstance().getFavorites();

        // Check if cache has valid values
        if (mSecurities == null || mSecurities.size() <= 0) {
            onFavoritesLoaded();
            return;
        }

        // Add Quote data
        running();
        addQuoteData(mSecurities);
    }

    private void addQuoteData(ArrayList<SecurityModel> securities) {
        if (securities == null || securities.size() == 0) {
            return;
        }

        // Groups securities by source and keeps their order within each group. For example,
        // securities s1, s2 and s3 with sources A, B and A give {A: [s1, s3], B: [s2]}, which
        // leads to two requests.
        HashMap<String, ArrayList<SecurityModel>> modifiedSecurities = new HashMap<>();
        for (SecurityModel security : securities) {
            if (!modifiedSecurities.containsKey(security.getSource())) {
                modifiedSecurities.put(security.getSource(), new ArrayList<SecurityModel>());
            }

            modifiedSecurities.get(security.getSource()).add(security);
        }

        addQuoteData(modifiedSecurities);
    }

    private void addQuoteData(HashMap<String, ArrayList<SecurityModel>> securities) {
        if (securities == null || securities.size() == 0) {
            return;
        }

        AbstractResponseListener<SecurityModel[]> responseListener = null;
        // Sends one request per source, each with its own listener. With two sources, setQuoteData
        // and onFavoritesLoaded run once per response.
        for (HashMap.Entry<String, ArrayList<SecurityModel>> entry : securities.entrySet()) {
            ArrayList<String> securityIds = new ArrayList<>();
            for (SecurityModel security : entry.getValue()) {
                securityIds.add(security.getId());
            }

            responseListener = new AbstractResponseListener<SecurityModel[]>(this) {
                @Override
                public void success(SecurityModel[] response) {
                    setQuoteData(response);
                }

                @Override
                public void error(NetworkError error, SecurityModel[] response) {
                    // On error the list is still rebuilt, using whatever quote data mSecurities
                    // already holds.
                    setQuoteData(null);
                }

                @Override
                public void done() {
                    super.done();
                    FavoritesWidget.this.done();
                }
            };

            SecuritySearchService.getQuotes(responseListener, entry.getKey(), securityIds);
        }
    }

    private void setQuoteData(SecurityModel[] quoteSecurities) {
        if (quoteSecurities != null) {
            for (SecurityModel quoteSecurity : quoteSecurities) {
                // Each quote is matched by id against every favorite. Every favorite with that id
                // receives the quote data.
                for (SecurityModel securityModel : mSecurities) {
                    if (securityModel.getId().equals(quoteSecurity.getId())) {
                        securityModel.setQuoteData(quoteSecurity);
                    }
                }
            }
        }

        onFavoritesLoaded();
    }

    /**
     * Turns one security into one adapter row. onFavoritesLoaded uses DefaultState.
     */
    public interface State {
        FavoritesListRecyclerAdapter.FavoritesListItem getFavoriteListItem(Context context, SecurityModel security);
    }

    public static class DefaultState implements State {
        @Override
        public FavoritesListRecyclerAdapter.FavoritesListItem getFavoriteListItem(Context context, SecurityModel security) {
            // A null security gives a row whose texts and domain model are all null.
            if (security == null) {
                FavoritesListRecyclerAdapter.FavoritesListItem item = new FavoritesListRecyclerAdapter.FavoritesListItem(null, null, null, null, security);

                return item;
            }

            // The name is bold at top start, or empty if absent. startTopDesc stays null, so that
            // view's content description is not set.
            CharSequence startTop = ((security.getName() != null ? new StyledText(security.getName()).makeBold() : ""));
            String startTopDesc = null;

            CharSequence endTop = "";
            String endTopDesc = null;
            if (security.getValue() != null) {
                endTop = new StyledText(security.getValue().getLocalizedValueWithCurrency()).makeBold();

                // The spoken description is the localized amount label followed by the plain text
                // of the value.
                endTopDesc = context.getResources().getString(R.string.transactionDetails_amount_label) + " " + endTop.toString();
            }

            CharSequence startBottom = new StyledText(security.getIsin());
            String startBottomDesc = context.getResources().getString(R.string.investment_isin_contentDescription) + " " + startBottom.toString();

            CharSequence endBottom = null;
            String endBottomDesc = null;
            // Without an intraday change the bottom-end text and its description stay null. With
            // one, the percentage is bold and coloured by its factor, the same colour the adapter
            // uses for the timeliness indicator.
            if (security.getIntradayChange() != null) {

                int color = ColorHelper.getFactorColor(context,security.getIntradayChange().getFactor());
                endBottom = new StyledText(security.getIntradayChange().getFactor().getLocalizedWithPercent()).makeBold().setColor(color);
                endBottomDesc = context.getResources().getString(R.string.investment_change_contentDescription) + " " + endBottom.toString();
            }

            FavoritesListRecyclerAdapter.FavoritesListItem item = new FavoritesListRecyclerAdapter.FavoritesListItem(startTop, startTopDesc, endTop, endTopDesc, startBottom, startBottomDesc, endBottom, endBottomDesc, security);

            return item;
        }
    }

    // #################################################################################################################
    // FavoritesListRecyclerAdapter.Callback
    // #################################################################################################################

    @Override
    public void onFavoriteSelected(SecurityModel securityEntity) {
        Intent intent = SecurityDetailsActivity.getLauncherIntent(getContext(), securityEntity, null);

        // Start activity
        startActivity(intent);
    }

    @Override
    public void onFavoriteRemoved(SecurityModel favorite) {
        FavoritesArchive.getInstance().deleteFavorite(favorite);
    }

    @Override
    public void onFavoriteMoved(int sourcePosition, int targetPosition) {
        Log.d(TAG, String.format("onFavoriteMoved sourcePosition: %s, targetPosition: %s", sourcePosition, targetPosition));

        // The adapter has already swapped its own rows. The same two positions are now applied to
        // the archive.
        FavoritesArchive.getInstance().swapElements(sourcePosition, targetPosition);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // The reorder handle that calls this is visible only in modifiable mode. onFavoritesLoaded
        // attaches the helper in that same full-screen state.
        if (mItemTouchHelper != null) {
            mItemTouchHelper.startDrag(viewHolder);
        }
    }

    // #################################################################################################################
    // OnFavoritesChanged
    // #################################################################################################################

    @Override
    public void onFavoriteChanged() {
        // The reload is posted rather than called directly, so loadFavorites runs on mHandler's
        // looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadFavorites();
            }
        });
    }

    private int getTitleResourceId() {
        return R.string.investment_favorite_title;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    // #################################################################################################################
    // Widget actions
    // #################################################################################################################

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        // Returns a single action that opens the favorite list, labelled with the widget title. It
        // reports -1 for every overview.
        ArrayList<WidgetAction> overviews = new ArrayList<>();
        overviews.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return FavoriteListActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }

            @Override
            public int getOverviewCount(Overview overview) {
                return -1;
            }
        });

        return overviews;
    }
}
