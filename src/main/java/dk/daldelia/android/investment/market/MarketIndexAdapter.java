/*
 * Feeds an array of market indexes into a RecyclerView, one row per index showing its name,
 * current value, intraday change and country flag. onCreateViewHolder inflates a row and styles
 * the change switcher's sub views, the ViewHolder caches the row's child views, and
 * onBindViewHolder fills them from the array entry at the given position. The constructor keeps
 * the array reference it is given, so getData and getItem read the same array the list draws from.
 */
package dk.daldelia.android.investment.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.currency.DrawableFlags;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.model.MarketIndex;

public class MarketIndexAdapter extends RecyclerView.Adapter<MarketIndexAdapter.ViewHolder> {

    private Context context;
    private MarketIndex[] data = null;

    public MarketIndexAdapter(Context context, MarketIndex[] data) {
        this.context = context;
        this.data = data;
    }

    public MarketIndex[] getData() {
        return data;
    }

    public MarketIndex getItem(int position) {
        return data[position];
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.markets_list_item, parent, false);
        // Styling the switcher's sub views here runs once per inflated row, not on every bind, so
        // recycled rows keep it; the style, 16 and RIGHT are passed as they stand.
        TextSwitcherHelper.configureSubViews(view.findViewById(R.id.investment_markets_list_item_change),
                R.style.ListText_MultiLine_Primary, 16, TextSwitcherHelper.TextDirection.RIGHT);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        MarketIndex index = data[position];

        holder.nameTextView.setText(index.getName());
        // The value and change views are null-checked, so a row layout may leave them out; the
        // name and flag views are used without a check.
        if(holder.valueTextView != null) {
            if(index.getValue() != null) {
                holder.valueTextView.setText(index.getValue().getLocalizedValueWithCurrency());
            }
            else {
                // Holders are recycled, so the text must be cleared here, or a row whose index has
                // no value would keep the previous index's value.
                holder.valueTextView.setText("");
            }
        }

        if(holder.changeTextView != null) {
            if(index.getIntradayChange() != null && index.getIntradayChange().getFactor() != null) {
                double change = index.getIntradayChange().getFactor().getFactor();
                // A factor of zero or below is shown as localized; any factor above zero gets a
                // leading "+", so 0 shows with no sign.
                if(change <= 0.0) {
                    holder.changeTextView.setText(index.getIntradayChange().getFactor().getLocalizedWithPercent());
                }
                else {
                    holder.changeTextView.setText("+" + index.getIntradayChange().getFactor().getLocalizedWithPercent());
                }
                // The color follows the same raw factor, so text and color agree on the sign.
                ColorHelper.setTextColor(context, holder.changeTextView, change);
            }
            else {
                // setCurrentText changes the shown text without the switcher's animation.
                holder.changeTextView.setCurrentText("");
            }
        }

        // The flag drawable is looked up from the index's ISO country code.
        holder.flagView.setImageResource(DrawableFlags.getFlagResource(index.getCountryCode().getIsoCountryCode()));
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not follow an index if the array order changes.
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTextView;
        public TextView valueTextView;
        public TextSwitcher changeTextView;
        public ImageView flagView;

        public ViewHolder(View view) {
            super(view);
            nameTextView = view.findViewById(R.id.investment_markets_list_item_name);
            valueTextView = view.findViewById(R.id.investment_markets_list_item_value);
            changeTextView = view.findViewById(R.id.investment_markets_list_item_change);
            flagView = view.findViewById(R.id.investment_markets_list_item_flag);
        }
    }

}
