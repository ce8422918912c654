/*
 * A RecyclerView adapter for the two-row item layout. Each holder caches four text views, and
 * binding copies the model's four text fields into them. A tap reports the item at its current
 * adapter position to the Callback. getItem and setItem read and replace entries in the same list
 * the adapter displays.
 */
package dk.daldelia.android.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.R;
import dk.daldelia.android.ui.ListItemModel;

import java.util.List;

public class WidgetListRecyclerAdapterTwoRows<T extends ListItemModel<?>>
        extends RecyclerView.Adapter<WidgetListRecyclerAdapterTwoRows<T>.WidgetViewHolder> {
    private List<T> items;
    private Callback callback;

    /**
     * The list is stored as given, not copied; a null list shows zero items, but getItem and
     * setItem need a non-null list.
     */
    public WidgetListRecyclerAdapterTwoRows(List<T> items, Callback callback) {
        this.items = items;
        this.callback = callback;
    }

    @NonNull
    @Override
    public WidgetViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The view is inflated against the parent without being attached, leaving RecyclerView to
        // attach it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.widget_listitem_two_rows, viewGroup, false);
        return new WidgetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WidgetViewHolder widgetViewHolder, int position) {
        final ListItemModel model = items.get(position);
        // Each field is set only when its view exists in the layout, so a layout may leave out any
        // of the four.
        if (widgetViewHolder.startTop != null)
            widgetViewHolder.startTop.setText(model.startTop);
        if (widgetViewHolder.endTop != null)
            widgetViewHolder.endTop.setText(model.endTop);
        if (widgetViewHolder.startBottom != null)
            widgetViewHolder.startBottom.setText(model.startBottom);
        if (widgetViewHolder.endBottom != null)
            widgetViewHolder.endBottom.setText(model.endBottom);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the entry in the backing list only; no notify call is made here, so the caller must
     * notify the adapter, for example with notifyItemChanged(position), before the row redraws.
     * The position must lie in 0..size-1, otherwise the list throws IndexOutOfBoundsException.
     */
    public void setItem(int position, T model) {
        this.items.set(position, model);
    }

    /**
     * An inner class, so the click listener can use the adapter's items and callback; the views
     * are looked up once here instead of on each bind.
     */
    public class WidgetViewHolder extends RecyclerView.ViewHolder {
        private TextView startTop;
        private TextView endTop;
        private TextView startBottom;
        private TextView endBottom;

        public WidgetViewHolder(View view) {
            super(view);

            startTop = view.findViewById(R.id.listItemStartTop);
            endTop = view.findViewById(R.id.listItemEndTop);
            startBottom = view.findViewById(R.id.listItemStartBottom);
            endBottom = view.findViewById(R.id.listItemEndBottom);

            // The position is read at click time. During pending layout changes it can be
            // NO_POSITION (-1), and such clicks are ignored.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    callback.onItemSelected(items.get(position), position);
                }
            });
        }
    }

    /**
     * The type parameter is inferred at each call, separately from the adapter's T.
     */
    public interface Callback {
        <T extends ListItemModel<?>>void onItemSelected(T item, int position);
    }
}
