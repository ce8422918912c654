/*
 * Feeds a list view with dividend rows, each showing the date and the amount with currency. The
 * list passed in is held by reference, and addItems appends to that same list and asks the view to
 * refresh.
 */
package dk.daldelia.android.investment.security;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.Dividend;

import java.util.ArrayList;
import java.util.List;

public class DividendsAdapter extends BaseAdapter {

    private Context context;
    private List<Dividend> data = null;

    public DividendsAdapter(Context context, List<Dividend> data) {
        this.context = context;
        this.data = data;
    }

    public int getCount() {
        // A null list counts as empty, so the view shows no rows and getItem is not reached.
        return data == null ? 0 : data.size();
    }

    public void addItems(ArrayList<Dividend> dividends) {
        // Nothing is added if either list is null; otherwise rows are appended and the view is
        // redrawn.
        if (data != null && dividends != null) {
            data.addAll(dividends);
            notifyDataSetChanged();
        }
    }

    public Dividend getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused and only a missing one is inflated, so every field below must
        // be set on each call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dividends_list_item,
                    parent, false);
        }

        Dividend item = getItem(position);

        // A missing date gives empty text, so a recycled row never keeps an earlier date.
        ViewHolder.getTextView(convertView, R.id.dividendDate)
                .setText(item.getDate() == null ? "" : item.getDate().getDisplayValue());

        final TextView dividendView = ViewHolder.getTextView(convertView,
                R.id.dividend);
        // With no amount the text is cleared, so a recycled row does not show the previous row's
        // amount.
        if (item.getAmount() != null) {
            dividendView.setText(item.getAmount().getLocalizedValueWithCurrency());
        } else {
            dividendView.setText("");
        }

        return convertView;
    }
}
