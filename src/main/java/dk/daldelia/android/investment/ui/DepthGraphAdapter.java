/*
 * Feeds a list of order-depth levels into DepthGraphView rows, giving every row the same maximum
 * so their bars share one scale.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dk.daldelia.android.investment.model.OrderDepth;

import java.util.List;

public class DepthGraphAdapter extends BaseAdapter {

    private List<OrderDepth> data = null;
    private Context context;
    private double maxValue;
    public DepthGraphAdapter(Context context, List<OrderDepth> data){
        this.context = context;
        this.data = data;
    }

    public int getCount(){
        // A null list gives an empty adapter.
        return data==null?0: data.size();
    }

    @Override
    public OrderDepth getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position){
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // check if the view already exists if so no need to create it again
        if (convertView == null) {
            // There is only one view type, so a recycled view is always a DepthGraphView.
            v = new DepthGraphView(context);
        }

        // Set item
        OrderDepth orderDepth = getItem(position);

        DepthGraphView depthGraphView = ((DepthGraphView)v);
        // Must come before setData, which passes the stored maximum on to the canvas.
        depthGraphView.setDepthGraphMax(maxValue);
        depthGraphView.setData(orderDepth);

        return v;
    }

    /**
     * Does not notify the list, so rows already bound keep the previous maximum until they are
     * bound again.
     */
    public void setDepthGraphMax(double maxValue) {
        this.maxValue = maxValue;
    }

}
