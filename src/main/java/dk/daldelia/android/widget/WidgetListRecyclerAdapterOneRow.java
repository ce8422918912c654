/*
 * A RecyclerView adapter that inflates the one-row item layout and fills its start and end text
 * from each model. Taps are reported to a Callback together with the tapped item and its position.
 * The item list is kept by reference, so changes the caller makes to it appear on the next bind
 * once the adapter is notified.
 */
package dk.daldelia.android.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.R;
import dk.daldelia.android.ui.AbstractListItemOneRowModel;

import java.util.List;

public class WidgetListRecyclerAdapterOneRow<T extends AbstractListItemOneRowModel<?>>
        extends RecyclerView.Adapter<WidgetListRecyclerAdapterOneRow<T>.WidgetViewHolder> {
    private List<T> items;
    private Callback callback;

    /**
     * Neither argument is checked: a null list shows zero items, while clicks need a non-null
     * callback.
     */
    public WidgetListRecyclerAdapterOneRow(List<T> items, Callback callback) {
        this.items = items;
        this.callback = callback;
    }

    @NonNull
    @Override
    public WidgetViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is still
        // passed so that the layout params are resolved against it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.widget_listitem_one_row, viewGroup, false);
        return new WidgetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WidgetViewHolder widgetViewHolder, int position) {
        final AbstractListItemOneRowModel model = items.get(position);
        // The null checks let a layout leave out either text view without failing.
        if (widgetViewHolder.start != null)
            widgetViewHolder.start.setText(model.start);
        if (widgetViewHolder.end != null)
            widgetViewHolder.end.setText(model.end);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * An inner, non-static class, so its click listener can read the adapter's current items and
     * callback.
     */
    public class WidgetViewHolder extends RecyclerView.ViewHolder {
        private TextView start;
        private TextView end;

        public WidgetViewHolder(View view) {
            super(view);

            start = view.findViewById(R.id.listItemStart);
            end = view.findViewById(R.id.listItemEnd);

            // The position is read at click time so it follows later moves. getAdapterPosition
            // returns NO_POSITION (-1) during pending layout changes, and such clicks are ignored.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    callback.onItemSelected(items.get(position), position);
                }
            });
        }
    }

    /**
     * The method's type parameter is inferred at each call, independently of the adapter's T.
     */
    public interface Callback {
        <T extends AbstractListItemOneRowModel<?>>void onItemSelected(T item, int position);
    }

}
