/*
 * Shows one row of an order-depth display: a bar canvas plus the bid and ask quantities and
 * prices. setup inflates depth_graph_item into this layout and looks up the child views once.
 * setDepthGraphMax stores the scale, and setData passes the raw bid and ask quantities and that
 * scale to the GraphCanvas and the localized quantities and prices to the four text fields.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.OrderDepth;

public class DepthGraphView extends LinearLayout {

    private TextView bidQuantityView;
    private TextView bidPriceView;
    private TextView offerQuantityView;
    private TextView offerPriceView;
    private GraphCanvas canvas;
    private double maxValue;

    public DepthGraphView(Context context) {
        this(context, null);
    }

    public DepthGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the layout's views children of this LinearLayout, so the lookups
        // below can find them.
        inflater.inflate(R.layout.depth_graph_item, this, true);
        canvas = (GraphCanvas)findViewById(R.id.depth_graph_bar_canvas);
        // Get the views
        bidQuantityView = (TextView)findViewById(R.id.depth_graph_bid_quantity);
        bidPriceView = (TextView)findViewById(R.id.depth_graph_bid_price);
        offerQuantityView = (TextView)findViewById(R.id.depth_graph_offer_quantity);
        offerPriceView = (TextView)findViewById(R.id.depth_graph_offer_price);
    }

    /**
     * Must be called before setData, since setData reads this value when binding the canvas.
     */
    public void setDepthGraphMax(double maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setData(OrderDepth orderDepth) {
        // The canvas gets raw quantities, while the text fields get localized strings.
        canvas.setBarValues(orderDepth.getBid().getQuantity().getQuantity(), orderDepth.getAsk().getQuantity().getQuantity());
        canvas.setMaxValue(maxValue);
        // Always fill quantity
        this.bidQuantityView.setText(orderDepth.getBid().getQuantity().getLocalizedQuantity());
        this.bidPriceView.setText(orderDepth.getBid().getPrice().getLocalizedValue());
        this.offerQuantityView.setText(orderDepth.getAsk().getQuantity().getLocalizedQuantity());
        this.offerPriceView.setText(orderDepth.getAsk().getPrice().getLocalizedValue());
    }
}
