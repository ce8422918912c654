/*
 * Lists links by title and opens a link's URL in a viewer activity through an ACTION_VIEW intent
 * when its row is tapped; recycled row views are rebound in getView.
 */
package dk.daldelia.android.investment.security;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.Link;

import java.util.ArrayList;
import java.util.List;

public class SheetAdapter extends BaseAdapter {

    private Context controlContext;

    private List<Link> data = null;

    public SheetAdapter(Context context, List<Link> data) {
        this.controlContext = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Appends to the list given to the constructor; a null list or a null input does nothing, and
     * otherwise the view is told to refresh.
     */
    public void addItems(ArrayList<Link> inEvents) {
        if (data == null || inEvents == null) {
            return;
        }
        data.addAll(inEvents);
        notifyDataSetChanged();
    }

    @Override
    public Link getItem(int pos) {
        return data.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        if (view == null) {
            view = ((LayoutInflater) controlContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.link_list_item,
                    parent, false);
        }

        Link item = getItem(pos);

        final TextView name = ViewHolder.getTextView(view, R.id.link_list_item_title);
        name.setText(item.getTitle());
        // The item is stored as the title's tag, so the click listener, set again on every bind,
        // opens the link the row currently shows.
        name.setTag(item);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Link buttonInfo = (Link) name.getTag();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buttonInfo.getUrl()));
                controlContext.startActivity(intent);
            }
        });

        return view;
    }

}
