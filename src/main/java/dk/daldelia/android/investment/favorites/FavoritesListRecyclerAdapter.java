/*
 * Adapts a list of favorite rows to a RecyclerView, wrapping each row in a holder that carries a
 * per-row selected flag. A swipe sets the flag and rebinds, which hides the row's data view and
 * shows its action view. That action view offers remove and cancel. Taps, removals, moves and drag
 * starts are passed to the Callback. In MODE_MODIFYABLE a reorder handle is shown, and pressing it
 * asks the callback to start a drag; onItemMoved then swaps rows and reports the same two
 * positions back.
 */
package dk.daldelia.android.investment.favorites;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.model.SecurityModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoritesListRecyclerAdapter extends RecyclerView.Adapter<FavoritesListRecyclerAdapter.ListItemTwoRowsViewHolder> implements SwipeAndDragRecyclerAdapter {
    /**
     * In MODE_STATIC the reorder handle is hidden. Long presses also do not vibrate.
     */
    public static final int MODE_STATIC = 1;
    /**
     * In this mode the reorder handle is visible and a long press on the data view vibrates for 50
     * ms.
     */
    public static final int MODE_MODIFYABLE = 2;

    private final FavoritesListRecyclerAdapter.Callback mCallback;

    /**
     * Holds the adapter's own wrapped copy of the list. Removals and swaps change this list, not
     * the list passed to the constructor.
     */
    private List<SwipeAdapterDataHolder<FavoritesListRecyclerAdapter.FavoritesListItem>> mListItemModel;
    private int mMode;

    public FavoritesListRecyclerAdapter(List<FavoritesListRecyclerAdapter.FavoritesListItem> listItemModel, FavoritesListRecyclerAdapter.Callback callback, int mode) {
        mCallback = callback;
        // A null input list gives an empty adapter, so getItemCount returns 0.
        mListItemModel = new ArrayList<>(listItemModel != null ? listItemModel.size() : 0);
        mMode = mode;
        if (listItemModel != null) {
            for (FavoritesListRecyclerAdapter.FavoritesListItem model : listItemModel) {
                mListItemModel.add(new SwipeAdapterDataHolder<FavoritesListRecyclerAdapter.FavoritesListItem>(model));
            }
        }
    }

    @Override
    public ListItemTwoRowsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ListItemTwoRowsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.favorites_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FavoritesListRecyclerAdapter.ListItemTwoRowsViewHolder holder, int position) {
        SwipeAdapterDataHolder<FavoritesListRecyclerAdapter.FavoritesListItem> dataHolder = mListItemModel.get(position);
        FavoritesListRecyclerAdapter.FavoritesListItem item = dataHolder.getData();

        // Holders are recycled, so both branches set the data and action views fully. In the
        // unselected branch, the fade and offset that a previous row may have left are reset. The
        // handle's visibility is also set there from the mode.
        if (dataHolder.isSelected()) {
            holder.dataView.setVisibility(View.INVISIBLE);
            holder.actionView.setAlpha(1.0f);
        } else {
            holder.dataView.setVisibility(View.VISIBLE);
            holder.dataView.setAlpha(1.0f);
            holder.dataView.setTranslationX(0);
            holder.reorderItem.setVisibility(mMode == MODE_MODIFYABLE ? View.VISIBLE : View.GONE);
            holder.actionView.setAlpha(0.0f);
        }

        // Start Top
        if (null != holder.startTop) {
            holder.startTop.setText(item.startTop);

            // The description is applied only when present. Otherwise the TextView keeps whatever
            // content description it already had.
            if (null != item.startTopDescription) {
                holder.startTop.setContentDescription(item.startTopDescription);
            }
        }

        // End Top
        if (null != holder.endTop) {
            holder.endTop.setText(item.endTop);

            if (null != item.endTopDescription) {
                holder.endTop.setContentDescription(item.endTopDescription);
            }
        }

        // Start Bottom
        if (null != holder.startBottom) {
            holder.startBottom.setText(item.startBottom);

            if (null != item.startBottomDescription) {
                holder.startBottom.setContentDescription(item.startBottomDescription);
            }
        }

        // End bottom
        if (null != holder.endBottom) {
            holder.endBottom.setText(item.endBottom);

            if (null != item.endBottomDescription) {
                holder.endBottom.setContentDescription(item.endBottomDescription);
            }
        }

        // Timeliness indicator
        if (null != holder.timelinessIndicator) {

            Context context = holder.timelinessIndicator.getContext();
            // The colour starts as the neutral zero colour. It is replaced by the factor colour
            // only when the security has an intraday change. For example, a row with no intraday
            // change gets R.color.color_number_zero.
            Integer color = context.getResources().getColor(R.color.color_number_zero);
            if (item.domainModel.getIntradayChange() != null) {
                color = ColorHelper.getFactorColor(context, item.domainModel.getIntradayChange().getFactor());
            }

            // The indicator drawable combines the security's delay with the colour chosen above.
            Drawable timelinessDrawable = TimelinessHelper.getTimelinessDrawable(context, item.domainModel.getDelay(), color);
            holder.timelinessIndicator.setImageDrawable(timelinessDrawable);
        }
    }

    @Override
    public int getItemCount() {
        return mListItemModel == null ? 0 : mListItemModel.size();
    }

    // #################################################################################################################
    // SwipeAndDragRecyclerAdapter
    // #################################################################################################################

    @Override
    public void onItemMoved(int sourcePosition, int targetPosition) {
        // Only the two entries trade places; the items between them are not shifted.
        Collections.swap(mListItemModel, sourcePosition, targetPosition);

        // The adapter is notified before the callback. This way the list on screen and the
        // callback receive the same source and target positions.
        notifyItemMoved(sourcePosition, targetPosition);
        // Send event to controlling widget.
        mCallback.onFavoriteMoved(sourcePosition, targetPosition);
    }

    // #################################################################################################################
    // ListItemTwoRowsViewHolder
    // #################################################################################################################

    class ListItemTwoRowsViewHolder extends RecyclerView.ViewHolder implements SwipeItemViewHolder, View.OnLongClickListener {
        /**
         * These are the row root, the action layer revealed by a swipe, the swiped data layer and
         * the reorder handle. The TextViews below may be absent from the layout, so binding checks
         * each one for null.
         */
        public final View itemView;
        public final View actionView;
        public final View dataView;
        public final View reorderItem;
        private TextView startTop;
        private TextView endTop;
        private TextView startBottom;
        private TextView endBottom;
        private ImageView timelinessIndicator;

        public ListItemTwoRowsViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            actionView = itemView.findViewById(R.id.favoritesListItemActionView);
            dataView = itemView.findViewById(R.id.favoritesListItemDataView);

            startTop = (TextView) itemView.findViewById(R.id.listItemStartTop);
            endTop = (TextView) itemView.findViewById(R.id.listItemEndTop);
            startBottom = (TextView) itemView.findViewById(R.id.listItemStartBottom);
            endBottom = (TextView) itemView.findViewById(R.id.listItemEndBottom);
            timelinessIndicator = (ImageView) itemView.findViewById(R.id.timelinessIndicator);
            reorderItem = itemView.findViewById(R.id.iconReorder);

            // Only ACTION_DOWN starts a drag, so it begins as soon as the handle is touched. The
            // listener returns false, so the event is not consumed and still reaches the view.
            reorderItem.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if ((MotionEventCompat.getActionMasked(event)) == MotionEvent.ACTION_DOWN) {
                        // Start dragging.
                        if (mCallback != null) {
                            mCallback.onStartDrag(ListItemTwoRowsViewHolder.this);
                        }
                    }
                    return false;
                }
            });

            dataView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition may be NO_POSITION (-1) while the layout is pending; the
                    // tap is then ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    FavoritesListRecyclerAdapter.FavoritesListItem item = mListItemModel.get(position).getData();

                    // Event: Click on item.
                    mCallback.onFavoriteSelected(item.domainModel);
                }
            });

            dataView.setOnLongClickListener(this);

            itemView.findViewById(R.id.favoritesListItemActionRemoveFavorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read once and used for both the remove and notifyItemRemoved.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The removed wrapper is taken from the list before notifying, so its data is
                    // still available for the removal callback afterwards.
                    SwipeAdapterDataHolder<FavoritesListRecyclerAdapter.FavoritesListItem> deleteFavoriteItem = mListItemModel.remove(position);
                    notifyItemRemoved(position);

                    if (deleteFavoriteItem != null && deleteFavoriteItem.getData() != null) {
                        // Send event to controlling widget.
                        mCallback.onFavoriteRemoved(deleteFavoriteItem.getData().domainModel);
                    }
                }
            });

            itemView.findViewById(R.id.favoritesListItemCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Clearing the flag and rebinding brings back the data view and hides the
                    // action view. The row stays in the list.
                    mListItemModel.get(position).setSelected(false);
                    notifyItemChanged(position);
                }
            });
        }

        // #############################################################################################################
        // SwipeItemViewHolder
        // #############################################################################################################

        @Override
        public View getSwipeView() {
            return dataView;
        }

        @Override
        public View getActionView() {
            return actionView;
        }

        @Override
        public void onItemSwiped() {
            int position = getAdapterPosition();
            mListItemModel.get(getAdapterPosition()).setSelected(true);
            notifyItemChanged(position);
        }

        // #############################################################################################################
        // View.OnLongClickListener
        // #############################################################################################################

        @Override
        public boolean onLongClick(View view) {
            // Vibration happens only in modifiable mode.
            if (mMode == MODE_MODIFYABLE) {
                Vibrator v = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrate for 50 milliseconds
                v.vibrate(50);
            }
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }

    // #################################################################################################################
    // Domain interface callback
    // #################################################################################################################

    interface Callback {
        // Event:  Favorite removed.
        void onFavoriteRemoved(SecurityModel favorite);

        // Event: Favorite selected.
        void onFavoriteSelected(SecurityModel favorite);

        // Event: Favorite moved.
        void onFavoriteMoved(int sourcePosition, int targetPosition);

        // Event: Start dragging.
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    // #####################################################################################################################
    // SwipeAdapterDataHolder
    // #####################################################################################################################

    private static class SwipeAdapterDataHolder<T> {
        private boolean isSelected;
        final T data;

        private SwipeAdapterDataHolder(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }

    // #################################################################################################################
    // FavoritesListItem
    // #################################################################################################################

    static class FavoritesListItem implements Serializable {

        // Top Row - Start
        public CharSequence startTop;
        /**
         * The descriptions are final and set once in a constructor. Binding uses each one only
         * when it is non-null.
         */
        public final CharSequence startTopDescription;

        // Top Row - End
        public CharSequence endTop;
        public final CharSequence endTopDescription;

        // Bottom Row - Start
        public CharSequence startBottom;
        public final CharSequence startBottomDescription;

        // Bottom Row - End
        public CharSequence endBottom;
        public final CharSequence endBottomDescription;

        // Timeliness indicator
        public int timelinessIndicator;

        public SecurityModel domainModel;

        /**
         * With this constructor all four descriptions stay null. Binding then leaves the views'
         * content descriptions untouched.
         */
        public FavoritesListItem(CharSequence startTop, CharSequence endTop, CharSequence startBottom, CharSequence endBottom, SecurityModel domainModel) {
            this.startTop = startTop;
            this.endTop = endTop;
            this.startBottom = startBottom;
            this.endBottom = endBottom;

            startTopDescription = null;
            endTopDescription = null;
            startBottomDescription = null;
            endBottomDescription = null;

            this.domainModel = domainModel;
        }

        public FavoritesListItem(CharSequence startTop, CharSequence startTopDescription,
                                 CharSequence endTop, CharSequence endTopDescription,
                                 CharSequence startBottom, CharSequence startBottomDescription,
                                 CharSequence endBottom, CharSequence endBottomDescription,
                                 SecurityModel domainModel) {
            this.startTop = startTop;
            this.endTop = endTop;
            this.startBottom = startBottom;
            this.endBottom = endBottom;

            this.domainModel = domainModel;

            this.startTopDescription = startTopDescription;
            this.endTopDescription = endTopDescription;
            this.startBottomDescription = startBottomDescription;
            this.endBottomDescription = endBottomDescription;
        }
    }
}
