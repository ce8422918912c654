/*
 * Offers a button to the orders screen and a badge showing the number of active investment orders.
 * onWidgetCreated wires the button and calls loadOverView, and onRefresh calls it too. When the
 * overview arrives, onOverViewLoaded reads the active order count and passes it to the base class
 * and to the badge. The widget has no header, title or footer menu.
 */
package dk.daldelia.android.investment.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.trade.OrdersActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.CounterBatchDrawable;

import java.util.ArrayList;
import java.util.Map;

public class OrdersWidget extends AbstractWidget {

    public OrdersWidget(String title, boolean isDefault, Map<String, Object> data) {
        super(title, isDefault, data);
    }

    @Override
    public boolean isOverviewChangedListener() {

        // Returning true marks this widget as one that listens for overview changes.
        return true;
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.orders_widget, container, false);
    }


    @Override
    public void onWidgetCreated(Bundle bundle) {
        super.onWidgetCreated(bundle);
        TextView button = (TextView) findViewById(R.id.buttonOrders);

        // The click is wired only when the layout contains the button.
        if (button != null) {

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivity(OrdersActivity.getLauncherIntent(getContext()));
                }
            });
        }
        // Loads the overview at creation so the badge can be set without waiting for a refresh.
        loadOverView();
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Requires a configuration, its investment section and the order book flag.
        return serviceConfiguration != null && serviceConfiguration.getInvestment() != null && serviceConfiguration.getInvestment().isOrderBook();
    }

    @Override
    protected CharSequence getTitle() {
        return null;
    }

    @Override
    protected boolean hasHeaderView() {
        return false;
    }

    @Override
    public void onRefresh() {

        loadOverView();
    }


    @Override
    protected void onOverViewLoaded(Overview overview) {
        super.onOverViewLoaded(overview);

        // The same active order count feeds both the base class's counter and this widget's own
        // badge.
        onCounterBatchChanged(overview.getInvestmentActiveOrderCount());

        setCounterBadge(overview.getInvestmentActiveOrderCount());
    }

    private void setCounterBadge(int counter) {

        View counterBadge = findViewById(R.id.counterBadge);

        // A count above zero shows the badge with the count as its text, so 4 draws "4"; zero or a
        // negative count hides the badge.
        if (counter > 0) {

            if (counterBadge != null) {
                counterBadge.setVisibility(View.VISIBLE);
                CounterBatchDrawable badge = new CounterBatchDrawable(getContext(), String.valueOf(counter), 8);
                counterBadge.setBackground(badge);
            }
        } else {
            counterBadge.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        // Zero here and null below mean no footer menu and no listener for it.
        return 0;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return null;
    }

    @Override
    protected boolean isSecure() {

        return false;
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel operationalStatusConfiguration) {
        return true;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {

        final ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return OrdersActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(R.string.investment_widget_order_header);
            }


            @Override
            public int getOverviewCount(Overview overview) {
                // Unlike the markets and search actions, this one reports a count: the active
                // orders in the given overview.
                return overview.getInvestmentActiveOrderCount();
            }

        });

        return actions;
    }
}
