/*
 * Binds list items to the two-row item layout for AbstractWidgetListAdapter, filling the start and
 * end text of the top and bottom rows from each item's four fields.
 */
package dk.daldelia.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import dk.daldelia.android.R;
import dk.daldelia.android.ui.ListItemModel;

import java.util.ArrayList;
import java.util.List;

public class WidgetListAdapterTwoRows<T extends ListItemModel<?>> extends AbstractWidgetListAdapter<T> {

    public WidgetListAdapterTwoRows(Context context) {
        // The constructor without a list starts from an empty ArrayList.
        this(context, new ArrayList<T>());
    }

    public WidgetListAdapterTwoRows(Context context, T[] values) {
        super(values, R.layout.widget_listitem_two_rows, context);
    }

    public WidgetListAdapterTwoRows(Context context, List<T> values) {
        super(values, R.layout.widget_listitem_two_rows, context);
    }

    @Override
    public void onBindView(View view, T values, int position) {
        // The inflated view must contain all four ids; a missing one gives a null TextView, and
        // setText then throws.
        TextView text = view.findViewById(R.id.listItemStartTop);
        text.setText(values.startTop);
        text = view.findViewById(R.id.listItemEndTop);
        text.setText(values.endTop);
        text = view.findViewById(R.id.listItemStartBottom);
        text.setText(values.startBottom);
        text = view.findViewById(R.id.listItemEndBottom);
        text.setText(values.endBottom);
    }
}
