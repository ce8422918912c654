/*
 * Feeds a ListView from an array of label/value pairs and shows each pair either as a group header
 * or as a two-column row, depending on the pair's type. A null array acts as an empty list, and
 * setValuePairs swaps in new data and invalidates the list. The screen width is read once in the
 * constructor and limits each label to half of it.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.daldelia.android.R;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.util.PhoneUtils;

import java.util.Collection;

public class LabelValueAdapter extends BaseAdapter {

    private LabelValuePair[] labelValuePairs;
    private final boolean itemsEnabled;
    private final LayoutInflater layoutInflater;
    /**
     * Read only at construction, so a later rotation does not change the label limit.
     */
    private int screenWidth;

    public LabelValueAdapter(Context context, LabelValuePair[] labelValuePairs, boolean itemsEnabled) {
        this.labelValuePairs = labelValuePairs;
        this.layoutInflater = LayoutInflater.from(context);
        this.itemsEnabled = itemsEnabled;
        this.screenWidth = PhoneUtils.getScreenWidthAndHeight().getWidth();
    }

    public LabelValueAdapter(Context context, LabelValuePair[] labelValuePairs) {
        this(context, labelValuePairs, false);
    }

    public LabelValueAdapter(Context context, Collection<LabelValuePair> labelValuePairs) {
        // A null collection stays null, and getCount then reports zero rows.
        this(context, labelValuePairs != null ? labelValuePairs.toArray(new LabelValuePair[labelValuePairs.size()]) : null);
    }

    public LabelValueAdapter(Context context) {
        this(context, (Collection<LabelValuePair>) null);
    }

    /**
     * Unlike the constructor, this needs a non-null collection; notifyDataSetInvalidated tells the
     * list that the old data is gone.
     */
    public void setValuePairs(Collection<LabelValuePair> labelValuePairs) {
        this.labelValuePairs = labelValuePairs.toArray(new LabelValuePair[labelValuePairs.size()]);
        notifyDataSetInvalidated();
    }

    public LabelValuePair[] getValuePairs() {
        return labelValuePairs;
    }

    @Override
    public int getCount() {
        return labelValuePairs != null ? labelValuePairs.length : 0;
    }

    @Override
    public LabelValuePair getItem(int position) {
        return labelValuePairs != null ? labelValuePairs[position] : null;
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps one recycling pool per type, so getType of every pair must return 0 or 1
        // for a recycled convertView to match its layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only new views are inflated; ListView hands back recycled views of the same type only,
        // so they already have the right layout.
        if (convertView == null) {
            // Type 0 is a group header, anything else is a label/value row
            int layout = getItemViewType(position) == 0 ? R.layout.label_value_group_item : R.layout.label_value_row;
            convertView = layoutInflater.inflate(layout, null);
        }
        LabelValuePair currentValue = getItem(position);
        if (getItemViewType(position) == 0) {
            TextView header_text = ViewHolder.getTextView(convertView, R.id.header_oneline_text);
            header_text.setText(currentValue.getLabel());
        } else {
            TextView label = ViewHolder.getTextView(convertView, R.id.rowLabel);
            label.setText(currentValue.getLabel());
            ViewHolder.getTextView(convertView, R.id.rowValue).setText(currentValue.getValue());
            // Stops long labels from crowding out the value; on a screen 1080 pixels wide, labels
            // stop at 540.
            ViewHolder.getTextView(convertView, R.id.rowLabel).setMaxWidth(screenWidth / 2);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row gives the same answer, headers included, so either all rows are clickable or
        // none are.
        return itemsEnabled;
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0, so ids cannot tell items apart.
        return 0;
    }
}
