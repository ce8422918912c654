package dk.daldelia.android;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * Caches the child views of a recycled list row in a tag of the row, so each id is looked up once.
 */
public class ViewHolder {

    private ViewHolder() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View convertView, int id) {
        // The cache has its own tag key, so other tags of the row stay as they are.
        SparseArray<View> viewHolder = (SparseArray<View>) convertView.getTag(R.id.viewHolder);
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            convertView.setTag(R.id.viewHolder, viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = convertView.findViewById(id);
            // An id with no view is stored as null, so it is looked up again on each call.
            viewHolder.put(id, childView);
        }
        // The cast is unchecked; asking for the wrong type throws ClassCastException in the
        // caller.
        return (T) childView;
    }

    public static TextView getTextView(View convertView, int id) {
        return get(convertView, id);
    }
}
