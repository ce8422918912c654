/*
 * Binds an array of CustodyDetailsModel to RecyclerView rows that show name, deposit value,
 * display id and intraday change, and forwards row taps to an optional OnItemSelectedListener.
 * setCustodyDetailsModels replaces the whole array and refreshes every row, and the list is empty
 * until it is first called. Each ViewHolder looks up its row's views once, and onBindViewHolder
 * fills them for each position.
 */
package dk.daldelia.android.investment.custody;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.model.CustodyDetailsModel;

public class CustodyAdapter extends RecyclerView.Adapter<CustodyAdapter.ViewHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(CustodyDetailsModel item);
    }

    /**
     * A null array means no data, and getItemCount then returns 0. The array is stored by
     * reference, without a copy.
     */
    private CustodyDetailsModel[] custodyDetailsModels = null;
    private final OnItemSelectedListener onItemSelectedListener;

    public CustodyAdapter(final OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public void setCustodyDetailsModels(CustodyDetailsModel[] newItems) {
        custodyDetailsModels = newItems;
        // Refreshes every row without working out which items changed.
        notifyDataSetChanged();
    }

    public CustodyDetailsModel getItem(int position) {
        // Has no bounds or null check. RecyclerView asks only for positions below getItemCount.
        return custodyDetailsModels[position];
    }

    @Override
    public int getItemCount() {
        return custodyDetailsModels != null ? custodyDetailsModels.length : 0;
    }

    @Override
    public CustodyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.custody_overview_list_item, parent, false);
        return new ViewHolder(view, onItemSelectedListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final CustodyDetailsModel item = getItem(position);

        holder.nameTextView.setText(item.getName());

        // The value view may be missing from the layout. When it is present but the item has no
        // deposit value, the text is cleared so a recycled row does not show an earlier item's
        // value.
        if (holder.valueTextView != null && item.getDepositValue() != null) {
            holder.valueTextView.setText(item.getDepositValue().getLocalizedValueWithCurrency());
        } else if (holder.valueTextView != null) {
            holder.valueTextView.setText(null);
        }

        // The display id is set only when it is non-empty.
        if (!TextUtils.isEmpty(item.getDisplayId())) {
            holder.idTextView.setText(item.getDisplayId());
        }

        if (holder.changeTextView != null && item.getIntradayChange() != null && item.getIntradayChange().getFactor() != null) {
            final double value = item.getIntradayChange().getFactor().getFactor();

            // A factor of 0.012 is shown with a "+" in front. Zero and negative factors, such as
            // -0.012, are shown without a prefix, and a negative value's own formatted text is
            // expected to carry its sign. ColorHelper picks the text color from the same value.
            if (value <= 0D) {
                holder.changeTextView.setText(item.getIntradayChange().getFactor().getLocalizedWithPercent());
            } else {
                holder.changeTextView.setText("+" + item.getIntradayChange().getFactor().getLocalizedWithPercent());
            }
            ColorHelper.setTextColor(holder.itemView.getContext(), holder.changeTextView, value);
        }

        // Each bind installs a new listener that holds this position's item, so a tap reports the
        // item most recently bound to the row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(item);
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids follow positions and do not stay with items when the
        // array is replaced.
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTextView;
        public TextView valueTextView;
        public TextView idTextView;
        public TextSwitcher changeTextView;

        public ViewHolder(View itemView, final OnItemSelectedListener onItemSelectedListener) {
            super(itemView);

            nameTextView = itemView.findViewById(R.id.investment_custodies_list_item_name);
            valueTextView = itemView.findViewById(R.id.investment_custodies_list_item_value);
            idTextView = itemView.findViewById(R.id.investment_custodies_list_item_id);
            changeTextView = itemView.findViewById(R.id.investment_custodies_list_item_change);

            // Sets up the child views of the change TextSwitcher through TextSwitcherHelper with
            // the multi-line secondary list style. The listener passed to this constructor is not
            // used here.
            TextSwitcherHelper.configureSubViews(itemView.findViewById(R.id.investment_custodies_list_item_change), R.style.ListText_MultiLine_Secondary, 16);
        }
    }
}
