/*
 * Binds a list of label/value pairs to RecyclerView rows, using one row layout for every item and
 * caching its two text views in a holder. The list is held by reference in a public field, so code
 * that changes it must notify the adapter itself.
 */
package dk.daldelia.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.R;
import dk.daldelia.android.model.LabelValuePair;

import java.util.List;

public class LabelValueRecyclerViewAdapter extends RecyclerView.Adapter<LabelValueRecyclerViewAdapter.ViewHolder> {

    public List<LabelValuePair> mList;

    public LabelValueRecyclerViewAdapter(List<LabelValuePair> list) {
        mList = list;
    }

    /**
     * Finds the label and value views once per inflated row, so binding does no further lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public TextView value;

        public ViewHolder(View v) {
            super(v);
            label = (TextView) v.findViewById(R.id.rowLabel);
            value = (TextView) v.findViewById(R.id.rowValue);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still supplies the layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.label_value_row, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LabelValuePair pair = mList.get(position);
        // Null label or value is shown as an empty field, so a recycled holder does not keep the
        // text of an earlier row.
        holder.label.setText(pair.getLabel() != null ? pair.getLabel() : "");
        holder.value.setText(pair.getValue() != null ? pair.getValue() : "");
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return mList == null ? 0 : mList.size();
    }
}
