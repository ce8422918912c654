/*
 * Adapts a list of MarketListItem values to a RecyclerView with three kinds of row: market rows, a
 * divider row with a two-line header, and a loader footer that shows either a progress view or a
 * retry button. Each item's type drives getItemViewType, which picks the layout in
 * onCreateViewHolder. The holder's constructor then looks up only the views that layout has, and
 * onBindViewHolder fills them by the same type. The inner holder class shares the list and the
 * Callback with the adapter, and uses the callback for the loader label, market clicks and retry.
 */
package dk.daldelia.android.investment.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.HeaderTwoLine;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.model.MarketIndex;

import java.io.Serializable;
import java.util.List;

/**
 * RecyclerAdapter for {@link dk.daldelia.android.investment.widgets.MarketsListRecyclerAdapter.MarketListItem}s.
 */

public class MarketsListRecyclerAdapter extends RecyclerView.Adapter<MarketsListRecyclerAdapter.ListItemTwoRowsViewHolder> {

    /**
     * Loader row states; onBindViewHolder reads only the value held in
     * sharedAgreementAccountState.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_LOADED = 1;
    private static final int STATE_ERROR = 2;
    /**
     * Held by reference as given; getItemCount treats null as an empty list.
     */
    List<MarketListItem> listItemModel;
    final Callback callback;
    /**
     * Starts as loading, so a loader row shows its progress view until this field holds another
     * state.
     */
    private int sharedAgreementAccountState = STATE_LOADING;

    public MarketsListRecyclerAdapter(List<MarketListItem> listItemModel, Callback callback) {
        this.listItemModel = listItemModel;

        this.callback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the item's own type constant, so onCreateViewHolder receives 1, 2 or 3 for items
        // built with those constants.
        return listItemModel.get(position).type;
    }

    @Override
    public ListItemTwoRowsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layoutResId;
        // Any type other than divider or loader, including TYPE_MARKET, gets the market row
        // layout.
        switch (viewType) {
            case MarketListItem.TYPE_DIVIDER:
                layoutResId = R.layout.account_shared_agreement_accounts_divider;
                break;

            case MarketListItem.TYPE_LOADER:
                layoutResId = R.layout.load_more_footer_with_retry;
                break;

            default:
                layoutResId = R.layout.market_list_widget_item;
        }
        // The view type is stored in the holder so that both the constructor and onBindViewHolder
        // branch on it; attachToRoot false leaves attaching the view to the RecyclerView.
        return new ListItemTwoRowsViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(ListItemTwoRowsViewHolder holder, int position) {

        MarketListItem item = listItemModel.get(position);
        // Branches on the holder's type, which was set from the same item type at creation, so the
        // fields used here are the ones the constructor looked up.
        switch (holder.viewType) {
            case MarketListItem.TYPE_DIVIDER:
                // A divider row shows only its startTop text, as the header's first line; toString
                // drops any styling from the CharSequence.
                holder.sharedAgreementGroup.setTextFirst(item.startTop.toString());
                break;

            case MarketListItem.TYPE_LOADER:
                // For any state other than loading or error, the whole row is hidden; it becomes
                // visible again if the state returns to one of those two.
                if (sharedAgreementAccountState == STATE_LOADING) {
                    // loading
                    holder.itemView.setVisibility(View.VISIBLE);
                    holder.loadMoreProgress.setVisibility(View.VISIBLE);
                    holder.loadMoreButton.setVisibility(View.GONE);
                } else if (sharedAgreementAccountState == STATE_ERROR) {
                    // error
                    holder.itemView.setVisibility(View.VISIBLE);
                    holder.loadMoreProgress.setVisibility(View.GONE);
                    holder.loadMoreButton.setVisibility(View.VISIBLE);
                    // A new listener is set on every bind, replacing the one from an earlier bind
                    // of this recycled holder.
                    holder.loadMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // retry
                            callback.onRetry();
                        }
                    });
                } else {
                    holder.itemView.setVisibility(View.GONE);
                }
                break;

            case MarketListItem.TYPE_MARKET:

                // Each view is null-checked because findViewById returns null when the inflated
                // layout lacks that id.
                if (holder.startTop != null) {
                    holder.startTop.setText(item.startTop);
                }
                if (holder.endTop != null) {
                    holder.endTop.setText(item.endTop);
                }
                // A resource id of zero or less leaves the icon as it is.
                if (holder.icon != null && item.iconResourceId > 0) {
                    holder.icon.setImageResource(item.iconResourceId);
                }
                if (holder.endBottom != null) {
                    holder.endBottom.setText(item.endBottom);
                }

                if (holder.timelinessIndicator != null) {

                    final Context context = holder.timelinessIndicator.getContext();

                    // The neutral color applies unless an intraday change exists. For example, a
                    // market with no intraday change gets color_number_zero, while one with a
                    // change gets the color ColorHelper derives from its factor.
                    Integer timelinessColor = context.getResources().getColor(R.color.color_number_zero);
                    if (item.domainModel.getIntradayChange() != null) {

                        timelinessColor = ColorHelper.getFactorColor(context, item.domainModel.getIntradayChange().getFactor());
                    }

                    // The drawable combines the market's delay with the chosen color.
                    Drawable timelinessIndicator = TimelinessHelper.getTimelinessDrawable(context, item.domainModel.getDelay(), timelinessColor);
                    holder.timelinessIndicator.setImageDrawable(timelinessIndicator);
                }

            // TYPE_MARKET runs on into this empty default, which does nothing more.
            default:
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        return listItemModel == null ? 0 : listItemModel.size();
    }

    /**
     * ViewHolder representing a {@link
     * dk.daldelia.android.investment.widgets.MarketsListRecyclerAdapter.MarketListItem}.
     */
    class ListItemTwoRowsViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        /**
         * Fixed at creation; it decides which of the view fields below are set, and the rest stay
         * null.
         */
        public final int viewType;
        private TextView startTop;
        private TextView endTop;
        private ImageView icon;
        private TextView endBottom;
        private ImageView timelinessIndicator;
        public View loadMoreProgress;
        public View loadMoreButton;
        public HeaderTwoLine sharedAgreementGroup;

        public ListItemTwoRowsViewHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;
            this.viewType = viewType;

            switch (viewType) {
                case MarketListItem.TYPE_DIVIDER:
                    sharedAgreementGroup = (HeaderTwoLine) itemView.findViewById(R.id.header);
                    break;

                case MarketListItem.TYPE_LOADER:
                    startTop = (TextView) itemView.findViewById(R.id.load_more_footer_text);
                    // The loader label is set once here from the callback's context, not in
                    // onBindViewHolder.
                    startTop.setText(callback.getContext().getResources().getString(R.string.account_loadSharesAgreementAccounts_label));
                    loadMoreProgress = itemView.findViewById(R.id.loadMoreProgress);
                    loadMoreButton = itemView.findViewById(R.id.retryButton);

                    break;

                case MarketListItem.TYPE_MARKET:
                    startTop = (TextView) itemView.findViewById(R.id.listItemStartTop);
                    endTop = (TextView) itemView.findViewById(R.id.listItemEndTop);
                    icon = (ImageView) itemView.findViewById(R.id.listItemStartIcon);
                    endBottom = (TextView) itemView.findViewById(R.id.listItemEndBottom);
                    timelinessIndicator = (ImageView) itemView.findViewById(R.id.timelinessIndicator);

                    // Because the holder is an inner class, the click can reach the adapter's
                    // listItemModel and callback. The position is read at click time, so it
                    // follows the row's current place, and -1 is passed as the tab position.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onMarketSelected(listItemModel.get(getAdapterPosition()).domainModel, -1);
                        }
                    });
                    break;
            }

        }
    }

    /**
     * Data for one row: three texts, a drawable id and the market that is passed to the callback
     * on click. Java serialization of an item succeeds only if domainModel and the CharSequence
     * values are serializable too.
     */
    public static class MarketListItem implements Serializable {
        public static final int TYPE_MARKET = 1;
        public static final int TYPE_LOADER = 2;
        public static final int TYPE_DIVIDER = 3;

        /**
         * Final, so an item's row kind never changes after construction.
         */
        private final int type;
        public MarketIndex domainModel;
        public CharSequence startTop;
        public CharSequence endTop;
        public int iconResourceId;
        public CharSequence endBottom;
        public int timelinessIndicator;

        public MarketListItem(CharSequence startTop, CharSequence endTop, int iconResourceId, CharSequence endBottom, MarketIndex domainModel) {

            // The five-argument form always makes a market row.
            this(startTop, endTop, iconResourceId, endBottom, domainModel, TYPE_MARKET);
        }

        public MarketListItem(CharSequence startTop, CharSequence endTop, int iconResourceId, CharSequence endBottom, MarketIndex domainModel, int type) {

            this.startTop = startTop;
            this.endTop = endTop;
            this.iconResourceId = iconResourceId;
            this.endBottom = endBottom;
            this.domainModel = domainModel;
            this.type = type;
        }

    }

    /**
     * Implemented by the host: onRetry is called from the loader's retry button, and getContext
     * supplies resources while holders are built.
     */
    interface Callback {
        void onMarketSelected(MarketIndex market, int tabPosition);

        void onRetry();

        Context getContext();
    }
}
