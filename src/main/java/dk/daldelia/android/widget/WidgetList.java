/*
 * A vertical layout that shows one child view per adapter item, with the themed divider between
 * children. It rebuilds all its children from the adapter each time the adapter reports a data
 * change. Setting an adapter registers this view as the adapter's listener and builds the children
 * at once.
 */
package dk.daldelia.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import dk.daldelia.android.R;

public class WidgetList extends LinearLayoutCompat implements AbstractWidgetListAdapter.OnDatasetChangedListener {

    private AbstractWidgetListAdapter<?> mWidgetListAdapter;

    public WidgetList(Context context) {
        this(context, null);
    }

    public WidgetList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
        setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        final TypedValue typedValue = new TypedValue();
        // A divider is set only when the theme defines widgetListDivider; otherwise no divider
        // drawable is set here. Passing true resolves references, so resourceId points at the
        // drawable itself.
        if (context.getTheme().resolveAttribute(R.attr.widgetListDivider, typedValue, true)) {
            final Drawable divider = context.getResources().getDrawable(typedValue.resourceId);
            setDividerDrawable(divider);
        }
    }

    public void setWidgetListAdapter(AbstractWidgetListAdapter<?> widgetListAdapter) {
        mWidgetListAdapter = widgetListAdapter;
        mWidgetListAdapter.addOnDatasetChangedListener(this);
        drawChildren();
    }

    private void drawChildren() {
        // Every child is removed first, so each rebuild takes fresh views from the adapter in item
        // order; with no adapter the list stays empty.
        removeAllViews();
        if (mWidgetListAdapter != null) {
            for (int i = 0; i < mWidgetListAdapter.getCount(); i++) {
                if (i < getChildCount()) {
                    removeViewAt(i);
                }
                addView(mWidgetListAdapter.getView(this, i), i);
            }
        }
    }

    @Override
    public void onDatasetChanged() {
        drawChildren();
    }
}
