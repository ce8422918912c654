/*
 * Shows security search results as one scrolling list built from an ordered map of groups, each
 * holding an ordered map of header, load-more and security rows. Every position lookup walks the
 * groups in insertion order and adds up their row counts. Security rows show cached quote values
 * at once, then refetch through the shared quotes loader when those values are older than
 * QUOTES_CACHING_TIME. The loader is paused while a fling settles. Row taps and load-more taps go
 * to the Callback; load-more also gets the group's type and query. After onDestroy, quote results
 * arriving later no longer update the models.
 */
package dk.daldelia.android.investment.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.integration.SecuritySearchService;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.SecurityType;
import dk.daldelia.android.investment.ui.InvestmentRecyclerListItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SecurityRecyclerAdapter extends RecyclerView.Adapter<SecurityRecyclerAdapter.SearchViewHolder> {
    /**
     * 20,000 ms, or 20 seconds: quotes loaded less than this long before a bind are shown as they
     * are, without a refetch.
     */
    public static final int QUOTES_CACHING_TIME = 1000 * 20;
    private static final String TAG = "SecurityRecyclerAdapter";
    /**
     * Keyed by group id. The LinkedHashMap's insertion order is the on-screen order of groups.
     * Putting an existing id replaces that group but keeps its original slot.
     */
    private final Map<String, RecyclerGroupItem> items;
    /**
     * Fetched once at construction and shared by every data row, so the scroll listener's pause
     * setting affects all of their loads.
     */
    private final SecuritySearchService.QuotesLoader mQuotesLoader;
    private final Callback mCallback;
    /**
     * Set only by onDestroy. Quote listeners check it so that late results are not written into
     * the models.
     */
    private boolean mDestroyed;

    public SecurityRecyclerAdapter(Callback callback) {
        mCallback = callback;
        items = new LinkedHashMap<>();
        mQuotesLoader = SecuritySearchService.getQuotesLoader();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // A new listener is added on each attach to a RecyclerView.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d(TAG, String.format("scroll settling: %s, idle: %s, dragging: %s", newState == RecyclerView.SCROLL_STATE_SETTLING, newState == RecyclerView.SCROLL_STATE_IDLE, newState == RecyclerView.SCROLL_STATE_DRAGGING));
                // Work is paused only in the SETTLING state, after a fling is released. Both
                // DRAGGING and IDLE pass false and so lift the pause.
                mQuotesLoader.setPauseWork(newState == RecyclerView.SCROLL_STATE_SETTLING);
            }
        });
    }

    /**
     * Add group data to list. Clears list before adding if it is the first group or from init.
     *
     * @param id            unique id
     * @param newGroupItem  group item to add
     * @param clearItems    force clear of group list
     */
    public void setGroupData(String id, RecyclerGroupItem newGroupItem, boolean clearItems) {
        // A null group is ignored: the list stays unchanged and no refresh is sent.
        if (newGroupItem == null) {
            return;
        }

        // The clear runs before the put, so with clearItems true the new group ends up as the only
        // one.
        if (clearItems) {
            this.items.clear();
        }


        this.items.put(id, newGroupItem);

        // A full refresh is used because changing one group can shift the positions of every group
        // after it.
        this.notifyDataSetChanged();
    }

    /**
     * Add group data to list. Use {@link dk.daldelia.android.investment.model.SecurityType} to id for group
     *
     * @param newGroupItem  group item to add
     */
    public void setGroupData(RecyclerGroupItem newGroupItem) {
        // Without a SecurityType there is no key, so the group is dropped. Keying by the enum name
        // allows one group per type. A later group of the same type replaces the earlier one in
        // its slot.
        if (newGroupItem == null || newGroupItem.mGroup == null) {
            return;
        }

        setGroupData(newGroupItem.mGroup.name(), newGroupItem, false);
    }

    public void clearGroupData() {
        this.items.clear();

        this.notifyDataSetChanged();
    }

    public void onDestroy() {
        mDestroyed = true;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Finds the group owning a flat position with a running offset. Example: groups with 3 and 2
     * rows cover [0,3) and [3,5); index 4 fails the first range, tmp becomes 3, and the second
     * group is returned. Any index of 5 or more throws.
     */
    private RecyclerGroupItem getRecyclerGroup(int index) {
        // Calling getItemCount here rebuilds the full row list only for this log line.
        Log.d(TAG, String.format("getItemCount(): %s, position: %s", getItemCount(), index));
        int tmp = 0;
        for (RecyclerGroupItem item : this.items.values()) {
            int last = tmp + item.mListItemsMap.size();
            if (index >= tmp && index < last) {
                return item;
            }
            tmp = last;
        }

        throw new IllegalStateException("No mGroup found, position: [" + index + "] invalid");
    }

    /**
     * Builds a fresh flat list on every call, in group order and then row order within each group,
     * so getItemCount and getItem each cost time in proportion to the total number of rows.
     */
    private List<RecyclerListItem> getAllItems() {
        List<RecyclerListItem> list = new ArrayList<>();

        for (RecyclerGroupItem recyclerGroupItem : this.items.values()) {
            list.addAll(recyclerGroupItem.mListItemsMap.values());
        }

        return list;
    }

    private RecyclerListItem getItem(int index) {
        return getAllItems().get(index);
    }

    @Override
    public int getItemViewType(int pos) {
        // The type stored in the row chooses the layout in onCreateViewHolder.
        return getItem(pos).getType();
    }

    @Override
    public int getItemCount() {
        return getAllItems().size();
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Every type other than header and load-more, TYPE_DATA included, gets the security row
        // layout.
        switch (viewType) {
            case RecyclerListItem.TYPE_HEADER:
                return SearchViewHolder.createHeaderViewHolder(inflater.inflate(R.layout.trade_order_divider, parent, false), viewType);
            case RecyclerListItem.TYPE_LOADMORE:
                return SearchViewHolder.createLoaderViewHolder(inflater.inflate(R.layout.load_more_footer_with_retry, parent, false), viewType);
            default:
                return SearchViewHolder.createDataViewHolder(inflater.inflate(R.layout.security_search_list_item, parent, false), viewType);
        }
    }

    @Override
    public void onBindViewHolder(SearchViewHolder searchViewHolder, int i) {
        // Dispatches on the holder's type. That type was fixed from getItemViewType when the
        // holder was created, so it matches the row at i.
        switch (searchViewHolder.getViewType()) {
            case RecyclerListItem.TYPE_HEADER:
                onBindHeaderViewHolder(searchViewHolder, getItem(i), i);
                break;
            case RecyclerListItem.TYPE_LOADMORE:
                onBindLoaderViewHolder(searchViewHolder, getItem(i), i);
                break;
            default:
                onBindDataViewHolder(searchViewHolder, getItem(i), i);
        }
    }

    /**
     * The click listener captures the bound position, and the group is looked up from that
     * position only when the click happens.
     */
    private void onBindLoaderViewHolder(SearchViewHolder searchViewHolder, final RecyclerListItem recyclerListItem, final int position) {
        searchViewHolder.searchViewHolderTypeLoadMore.loadingLabel.setText(recyclerListItem.label);
        searchViewHolder.searchViewHolderTypeLoadMore.buttonLoadMore.setText(recyclerListItem.labelLoadMore);
        // Stored inside the holder. The retry button's own listener switches to the loading view
        // before calling this one.
        searchViewHolder.searchViewHolderTypeLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RecyclerGroupItem recyclerGroupItem = getRecyclerGroup(position);
                mCallback.onLoadMore(recyclerGroupItem.mGroup, recyclerListItem, recyclerGroupItem.mQuery);
            }
        });
        // The running flag is set from outside through setRunning. Reading it here restores the
        // spinner or button when a recycled view is bound again.
        if(recyclerListItem.isRunning()) {
            searchViewHolder.searchViewHolderTypeLoadMore.loading();
        } else {
            searchViewHolder.searchViewHolderTypeLoadMore.pending();
        }
    }

    private void onBindHeaderViewHolder(SearchViewHolder searchViewHolder, RecyclerListItem item, int position) {
        searchViewHolder.searchViewHolderTypeHeader.header.setTextFirst(item.label);
    }

    private void onBindDataViewHolder(final SearchViewHolder holder, RecyclerListItem recyclerListItem, int index) {
        final SecurityModel securityModel = recyclerListItem.getData();

        // A new listener is made on each bind, so a tap reports the model of the row currently
        // shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onSecuritySelected(securityModel);
                }
            }
        });
        holder.searchViewHolderTypeData.name.setText(securityModel.getName());
        holder.searchViewHolderTypeData.isin.setText(securityModel.getIsin());

        // Favorite state is read only at bind time, so a change shows only after the row is bound
        // again.
        if (FavoritesArchive.getInstance().isFavorite(securityModel.getId())) {
            holder.searchViewHolderTypeData.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.searchViewHolderTypeData.favoriteIcon.setVisibility(View.GONE);
        }

        // Cached values are shown first, so the row is filled even when a refresh follows.
        setQuotesData(holder, securityModel);

        // Example: quotes loaded 25 s ago give 25,000 > 20,000, so they are reloaded; quotes
        // loaded 10 s ago are kept and no request is made.
        if (System.currentTimeMillis() - securityModel.getTimeQuoteDataLoaded() > QUOTES_CACHING_TIME) {
            holder.searchViewHolderTypeData.loading();
            mQuotesLoader.loadQuotes(securityModel, holder, new SecuritySearchService.IQuotesLoaderListener<SecurityModel[]>() {
                @Override
                public void onException(Exception exception) {
                    holder.searchViewHolderTypeData.onLoadingDone();
                }

                @Override
                public void onCancelled(SecurityModel[] securityModels) {
                    // A cancelled load still stores a non-empty result in the model for later
                    // binds, but it neither touches the view nor hides the spinner.
                    if (securityModels == null || securityModels.length < 1 || isDestroyed()) {
                        return;
                    }

                    securityModel.setQuoteData(securityModels[0]);
                }

                @Override
                public void onPostExecute(SecurityModel[] securityModels) {
                    // An empty result, or one arriving after destroy, only hides the spinner and
                    // leaves the old values shown.
                    if (securityModels == null || securityModels.length < 1 || isDestroyed()) {
                        holder.searchViewHolderTypeData.onLoadingDone();
                        return;
                    }

                    // Saving the first result in the model lets binds within the caching time
                    // reuse it without a new load.
                    securityModel.setQuoteData(securityModels[0]);

                    setQuotesData(holder, securityModel);
                }
            });
        }
    }

    private void setQuotesData(SearchViewHolder holder, SecurityModel securityModel) {
        Context context = holder.itemView.getContext();

        // Always swaps the spinner for the quotes container first, so every path through this
        // method ends with values shown.
        holder.searchViewHolderTypeData.onLoadingDone();
        // show value
        if (securityModel.getValue() == null) {
            holder.searchViewHolderTypeData.value.setText("...");
        } else {
            holder.searchViewHolderTypeData.value.setText(securityModel.getValue().getLocalizedValueWithCurrency());
        }

        //show indicator
        Integer color = context.getResources().getColor(R.color.color_number_zero);
        // The indicator uses the zero color unless an intraday change exists; in that case
        // ColorHelper picks the color from its factor.
        if (securityModel.getIntradayChange() != null) {
            color = ColorHelper.getFactorColor(context, securityModel.getIntradayChange().getFactor());
        }

        Drawable d = TimelinessHelper.getTimelinessDrawable(context, securityModel.getDelay(), color);
        holder.searchViewHolderTypeData.timelinessIndicator.setImageDrawable(d);

        //show change
        TextView change = holder.searchViewHolderTypeData.change;

        if (securityModel.getIntradayChange() != null && securityModel.getIntradayChange().getFactor() != null) {
            // Only positive factors get an explicit "+" prefix. Example: 0.5 is shown as "+"
            // followed by the localized percent, while 0 and negative values use the localized
            // text as it is.
            if (securityModel.getIntradayChange().getFactor().getFactor() <= 0) {
                change.setText(securityModel.getIntradayChange().getFactor().getLocalizedWithPercent());
            } else {
                change.setText("+" + securityModel.getIntradayChange().getFactor().getLocalizedWithPercent());
            }

            double number = securityModel.getIntradayChange().getFactor().getFactor();
            // Picks the color resource by sign, with exactly 0.0 getting the zero color.
            int textColor = getTextColor(number);
            change.setTextColor(context.getResources().getColor(textColor));
        }

        // Visibility depends on whether the change and its factor exist. A change with a null
        // factor is hidden, so no text left from a recycled view is shown.
        if (securityModel.getIntradayChange() == null || securityModel.getIntradayChange().getFactor() == null) {
            // A recycled view keeps its old text, and this is what hides it when there is no value
            // to show.
            change.setVisibility(View.GONE);
        } else {
            change.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns a color resource id, not a color; the caller resolves it through Resources.
     */
    private int getTextColor(double number) {
        if (number < 0.0d) {
            return R.color.color_number_negative;
        } else if (number > 0.0d) {
            return R.color.color_number_positive;
        }
        return R.color.color_number_zero;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes whenever rows before it are added or
        // removed.
        return position;
    }

    /**
     * Implemented by the list's host. onLoadMore receives the group's type and the query the group
     * was built from.
     */
    interface Callback {
        public void onSecuritySelected(SecurityModel securityModel);
        public void onLoadMore(SecurityType group, RecyclerListItem recyclerListItem, String query);
    }

    /**
     * One row of the list. Its type decides which fields are used: label for headers and load-more
     * rows, data for security rows, and labelLoadMore for the retry button text.
     */
    public static class RecyclerListItem {
        public static final int TYPE_DATA = 0;
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_LOADMORE = 2;

        private final int type;
        private final String label;
        private final SecurityModel data;
        private final String labelLoadMore;
        /**
         * The only mutable field. It records whether a load-more request is in progress so a
         * rebind shows the spinner.
         */
        private boolean running;

        private RecyclerListItem(int type, String label, SecurityModel data) {
            this(type, label, data, null);
        }

        private RecyclerListItem(int type, String label, SecurityModel data, String labelLoadMore) {
            this.type = type;
            this.label = label;
            this.data = data;
            this.labelLoadMore = labelLoadMore;
        }

        /**
         * Builds a security row with no label.
         */
        public RecyclerListItem(SecurityModel data) {
            this(TYPE_DATA, null, data);
        }

        public static RecyclerListItem createHeaderType(String label) {
            return new RecyclerListItem(TYPE_HEADER, label, null);
        }

        public static RecyclerListItem createLoadmoreType(String label, String labelLoadMore) {
            return new RecyclerListItem(TYPE_LOADMORE, label, null, labelLoadMore);
        }

        public int getType() {
            return type;
        }

        public SecurityModel getData() {
            return data;
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }


    /**
     * One section of the list: its SecurityType, its rows and the query that produced them.
     */
    public static class RecyclerGroupItem {
        final SecurityType mGroup;
        /**
         * The map's iteration order gives the row order, and its size counts toward every later
         * group's positions. The reference is kept without a copy, so later edits change the
         * counts.
         */
        final Map<String, RecyclerListItem> mListItemsMap;
        final String mQuery;

        public RecyclerGroupItem(SecurityType group, Map<String, RecyclerListItem> listItems, String query) {
            mGroup = group;
            mListItemsMap = listItems;
            mQuery = query;
        }
    }

    /**
     * Views of a security row. The progress indicator and the quotes container are shown one at a
     * time.
     */
    public static class SearchViewHolderTypeData {
        private final View progressIndicator;
        final ImageView timelinessIndicator;
        final TextView change;
        final TextView value;
        final ImageView favoriteIcon;
        final TextView name;
        final TextView isin;
        private final View quotesContainer;

        public SearchViewHolderTypeData(View itemView) {
            this.change = (TextView) itemView.findViewById(R.id.investment_search_list_item_change);
            this.timelinessIndicator = (ImageView) itemView.findViewById(R.id.timelinessIndicator);

            this.name = (TextView) itemView.findViewById(R.id.investment_search_list_item_name);
            this.favoriteIcon = (ImageView) itemView.findViewById(R.id.investment_favorite_icon);
            this.isin = (TextView) itemView.findViewById(R.id.investment_search_list_item_isin);
            this.value = (TextView) itemView.findViewById(R.id.investment_search_list_item_value);
            this.progressIndicator = itemView.findViewById(R.id.searchItemProgressIndicator);
            this.quotesContainer = itemView.findViewById(R.id.investment_search_list_quotes_container);
        }

        public void loading(){
            this.progressIndicator.setVisibility(View.VISIBLE);
            this.quotesContainer.setVisibility(View.GONE);
        }

        public void onLoadingDone() {
            this.progressIndicator.setVisibility(View.GONE);
            this.quotesContainer.setVisibility(View.VISIBLE);
        }
    }

    private static class SearchViewHolderTypeLoadMore  {
        private final View loadMoreProgress;
        private final Button buttonLoadMore;
        private View.OnClickListener mOnClickListener;
        private final TextView loadingLabel;

        public SearchViewHolderTypeLoadMore(View itemView) {
            this.buttonLoadMore = (Button) itemView.findViewById(R.id.retryButton);
            // Does nothing until the adapter has set a listener; after that a tap shows the
            // spinner before passing the click on.
            this.buttonLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnClickListener != null) {
                        loading();
                        mOnClickListener.onClick(v);
                    }
                }
            });
            this.loadMoreProgress = itemView.findViewById(R.id.loadMoreProgress);
            this.loadingLabel = (TextView) itemView.findViewById(R.id.load_more_footer_text);
        }

        public void loading(){
            this.buttonLoadMore.setVisibility(View.GONE);
            this.loadMoreProgress.setVisibility(View.VISIBLE);
        }

        public void pending() {
            this.buttonLoadMore.setVisibility(View.VISIBLE);
            this.loadMoreProgress.setVisibility(View.GONE);
        }

        private void setOnClickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
        }
    }

    /**
     * The header layout's root view must be a HeaderOneLine, because the constructor casts it.
     */
    private static class SearchViewHolderTypeHeader {
        final HeaderOneLine header;

        public SearchViewHolderTypeHeader(View itemView) {
            this.header = (HeaderOneLine) itemView;
            // Tags the header so InvestmentRecyclerListItemDecoration draws no divider for it.
            this.header.setTag(InvestmentRecyclerListItemDecoration.getTagId(), InvestmentRecyclerListItemDecoration.DividerState.HIDE);
        }
    }

    /**
     * Only the part that matches mViewType is non-null; the other two stay null.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        private final int mViewType;
        private final SearchViewHolderTypeData searchViewHolderTypeData;
        private final SearchViewHolderTypeHeader searchViewHolderTypeHeader;
        private final SearchViewHolderTypeLoadMore searchViewHolderTypeLoadMore;

        private WeakReference<AsyncTask> mWeakQuotesLoaderTask;

        public SearchViewHolder(View itemView, int viewType,SearchViewHolderTypeData data, SearchViewHolderTypeHeader header, SearchViewHolderTypeLoadMore more) {
            super(itemView);
            this.mViewType = viewType;
            this.searchViewHolderTypeData = data;
            this.searchViewHolderTypeHeader = header;
            this.searchViewHolderTypeLoadMore = more;
        }

        public static SearchViewHolder createHeaderViewHolder(View itemView, int viewType) {
            return new SearchViewHolder(itemView, viewType, null, new SearchViewHolderTypeHeader(itemView), null);
        }

        public static SearchViewHolder createDataViewHolder(View itemView, int viewType) {
            return new SearchViewHolder(itemView, viewType, new SearchViewHolderTypeData(itemView), null, null);
        }

        public static SearchViewHolder createLoaderViewHolder(View itemView, int viewType) {
            return new SearchViewHolder(itemView, viewType, null, null, new SearchViewHolderTypeLoadMore(itemView));
        }

        public int getViewType() {
            return mViewType;
        }

        public SearchViewHolderTypeData getSearchViewHolderTypeData() {
            return searchViewHolderTypeData;
        }
    }
}
