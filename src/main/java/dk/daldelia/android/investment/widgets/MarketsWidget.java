/*
 * Shows up to three market indexes in a dashboard widget and links to the full market screens.
 * onWidgetCreated sets up the list and either restores the markets array from the saved Bundle or
 * fetches it through MarketService. Both paths end in onMarketsLoaded, which builds rows with
 * DefaultState and hands them to a MarketsListRecyclerAdapter, with this widget as its Callback.
 * The footer's show-all item starts disabled and is enabled only when more markets exist than fit.
 * Tapping a row opens that market's overview.
 */
package dk.daldelia.android.investment.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.currency.DrawableFlags;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.integration.MarketService;
import dk.daldelia.android.investment.market.MarketOverviewActivity;
import dk.daldelia.android.investment.market.MarketsActivity;
import dk.daldelia.android.investment.model.MarketIndex;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MarketsWidget extends AbstractWidget
        implements MarketsListRecyclerAdapter.Callback {
    /**
     * Maximum number of rows shown, and also the count that must be exceeded before the footer
     * toolbar is shown.
     */
    private static final int MARKETS_LIST_SIZE_STATE_WIDGET = 3;

    public interface State {

        MarketsListRecyclerAdapter.MarketListItem getMarketListItem(Context context, MarketIndex index);
    }

    /**
     * The key is built from the class name so it does not collide with keys that other classes put
     * in the same Bundle.
     */
    private static final String DATA_MARKETS = MarketsWidget.class.getName() + ".DATA_MARKETS";

    /**
     * Null until loaded or restored; onWidgetCreated uses null to decide whether to fetch.
     */
    private MarketIndex[] mMarkets;

    private State mState;

    private MarketsListRecyclerAdapter mListItemTwoRowsRecyclerAdapter;

    private RecyclerView mRecyclerView;

    public MarketsWidget(String title, boolean isDefault, Map<String, Object> data) {
        super(title, isDefault, data);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.markets_list_widget, container, false);
    }

    @Override
    public void onWidgetCreated(Bundle bundle) {
        super.onWidgetCreated(bundle);

        // Looked up before any data arrives so that onMarketsLoaded can enable it; disabling it
        // here keeps it off when three or fewer markets exist.
        mMenuItemFullscreen = getWidgetToolbar().getMenu().findItem(R.id.action_show_all);
        if (mMenuItemFullscreen != null) {
            mMenuItemFullscreen.setEnabled(false);
        }
        mRecyclerView = (RecyclerView) findViewById(R.id.marketsListWidgetRecyclerView);
        // Stops this RecyclerView from taking part in nested scrolling with its parent.
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(this.getContext(), RecyclerView.VERTICAL));
        // The saved array comes from onSaveWidgetInstanceState; a null bundle or a missing key
        // leaves mMarkets null, which triggers a fresh load.
        if (bundle != null) {
            mMarkets = (MarketIndex[]) bundle.getSerializable(DATA_MARKETS);
        }
        if (mMarkets == null) {

            loadMarkets();
        } else {
            onMarketsLoaded();
        }
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle bundle) {
        super.onSaveWidgetInstanceState(bundle);

        // Saves the whole array, including entries beyond the three shown, so a restore can still
        // enable show-all.
        bundle.putSerializable(DATA_MARKETS, mMarkets);
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.investment_market_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Requires a configuration, its investment section and the security flag; a null at any
        // point in that chain makes the service unavailable.
        return serviceConfiguration != null && serviceConfiguration.getInvestment() != null && serviceConfiguration.getInvestment().isSecurity();
    }

    @Override
    protected boolean hasFooterToolbar() {
        return super.hasFooterToolbar();
    }

    private MenuItem mMenuItemFullscreen;

    @Override
    protected int getWidgetFooterMenuResourceId() {

        return R.menu.markets_list_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Only the show-all item starts an activity; false is returned for every item.
                if (menuItem.getItemId() == R.id.action_show_all) {
                    startActivity(MarketsActivity.getLauncherIntent(getContext()));
                }

                return false;
            }
        };
    }

    @Override
    protected boolean isSecure() {

        return false;
    }

    private void onMarketsLoaded() {
        // Counts the rows added so the loop can stop at MARKETS_LIST_SIZE_STATE_WIDGET.
        int index = 0;
        View empty = findViewById(android.R.id.empty);
        // A null or empty array shows the empty view and hides both the list and the toolbar.
        if (mMarkets == null || mMarkets.length < 1) {
            empty.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            hideToolBar();
        } else {
            empty.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            final List<MarketsListRecyclerAdapter.MarketListItem> markets = new ArrayList<>();

            for (MarketIndex marketIndex : mMarkets) {
                if (index >= MARKETS_LIST_SIZE_STATE_WIDGET) {
                    break;
                }
                // A fresh DefaultState converts each market into a row.
                markets.add(new DefaultState().getMarketListItem(this.getContext(), marketIndex));
                index++;
            }

            // For example, five markets give three rows plus a visible toolbar with show-all
            // enabled, while three markets give three rows and a hidden toolbar.
            if (mMarkets.length > MARKETS_LIST_SIZE_STATE_WIDGET) {
                showToolBar();
                if (mMenuItemFullscreen != null) {
                    mMenuItemFullscreen.setEnabled(true);
                }
            } else {
                hideToolBar();
            }

            // Wrap content lets the list height follow its three or fewer rows.
            mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Each load creates a new adapter, replacing the old one and its rows.
            mRecyclerView.setAdapter(mListItemTwoRowsRecyclerAdapter = new MarketsListRecyclerAdapter(markets, this));
        }
    }

    private void loadMarkets() {
        // No new request starts while one is running; running() marks the start, and the
        // listener's done path calls the widget's done to pair with it.
        if (isRunning()) {
            return;
        }
        running();
        // The click listener handed to the response listener calls loadMarkets again.
        MarketService.getMarketIndexes(new WidgetResponseListener<MarketIndex[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMarkets();
            }
        }) {

            @Override
            public void success(MarketIndex[] result) {
                // Replaces the stored array, so a refresh also changes what is saved in the
                // Bundle.
                mMarkets = result;
                onMarketsLoaded();
            }

            @Override
            public void done() {
                // Runs the listener's own done first, then the widget's done.
                super.done();
                MarketsWidget.this.done();
            }
        });
    }

    @Override
    public void onRefresh() {

        loadMarkets();
    }

    @Override
    public void onMarketSelected(MarketIndex market, int tabPosition) {
        // Only the market goes into the intent; the tab position from the adapter is not passed
        // on.
        startActivity(MarketOverviewActivity.getLauncherIntent(getContext(), market));
    }

    @Override
    public void onRetry() {
    }

    /**
     * Default implementation of {@link dk.daldelia.android.investment.widgets.MarketsWidget.State}.
     */
    public static class DefaultState implements MarketsWidget.State {

        public MarketsListRecyclerAdapter.MarketListItem getMarketListItem(Context context, MarketIndex index) {

            // Name in bold, intraday change as a bold signed percent colored by its factor, and
            // the plain localized value; the adapter shows these as startTop, endTop and
            // endBottom.
            CharSequence market = new StyledText(index.getName()).makeBold();

            int changeColor = ColorHelper.getFactorColor(context, index.getIntradayChange().getFactor());
            CharSequence change = new StyledText(index.getIntradayChange().getFactor().getLocalizedWithPercentAndPlus()).makeBold().setColor(changeColor);
            CharSequence value = new StyledText(index.getValue().getLocalizedValue());

            // The flag resource is looked up from the market's ISO country code and becomes the
            // row icon.
            int iconResourceId = DrawableFlags.getFlagResource(index.getCountryCode().getIsoCountryCode());
            return new MarketsListRecyclerAdapter.MarketListItem(market, change, iconResourceId, value, index);
        }
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel operationalStatusConfiguration) {
        // Available for any operational status configuration.
        return true;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {

        final ArrayList<WidgetAction> actions = new ArrayList<>();
        // A single action that opens the markets list, labelled with the same title string the
        // widget header uses.
        actions.add(new WidgetAction() {

            @Override
            public Intent getAction() {
                return MarketsActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }

            @Override
            public int getOverviewCount(Overview overview) {

                // Returns -1 for any overview, so no count is taken from it.
                return -1;
            }
        });

        return actions;
    }
}
