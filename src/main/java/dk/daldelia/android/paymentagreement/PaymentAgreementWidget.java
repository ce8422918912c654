/*
 * Dashboard tile that lists one summary row per agreement type, loaded from
 * PaymentAgreementService. onWidgetCreated sets up the two-row adapter and starts the first load,
 * and onRefresh loads again. The running state keeps loads from overlapping. A tapped row, the
 * footer's view-all item and the widget action each open PaymentAgreementListActivity. The tile is
 * offered only where the configuration enables payment agreements.
 */
package dk.daldelia.android.paymentagreement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementSummaries;
import dk.daldelia.android.paymentagreement.service.PaymentAgreementService;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.AbstractWidgetListAdapter;
import dk.daldelia.android.widget.WidgetList;
import dk.daldelia.android.widget.WidgetListAdapterTwoRows;

import java.util.ArrayList;
import java.util.Map;

/**
 * Dashboard tile with a summary line per agreement type; a tap, or the footer action, opens the
 * payment agreement overview.
 */
public class PaymentAgreementWidget extends AbstractWidget {

    /**
     * Each row carries its summary as payload, but a tap does not use which row was chosen.
     */
    private WidgetListAdapterTwoRows<ListItemModel<PaymentAgreementSummaries>> mAdapter;

    public PaymentAgreementWidget(final String id, final boolean expanded, final Map<String, Object> arguments) {
        super(id, expanded, arguments);
    }

    @Override
    protected View onCreateView(final ViewGroup parent, final Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.payment_agreement_widget, parent, false);
    }

    @Override
    public void onWidgetCreated(final Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        mAdapter = new WidgetListAdapterTwoRows<>(getContext());
        mAdapter.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<ListItemModel<PaymentAgreementSummaries>>() {
            @Override
            public void onItemSelected(View view, ListItemModel<PaymentAgreementSummaries> item) {
                // Every row opens the same list screen, whatever summary it shows.
                startActivity(PaymentAgreementListActivity.getLauncherIntent(getContext()));
            }
        });
        ((WidgetList) findViewById(R.id.paymentAgreementWidgetList)).setWidgetListAdapter(mAdapter);
        loadSummaries();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Goes through the same guard as the first load, so a refresh during a load is dropped.
        loadSummaries();
    }

    private void loadSummaries() {
        // running() here and done() in the listener bracket each request.
        if (isRunning()) {
            return;
        }
        running();
        // The click listener passed to the response listener restarts the load when it is clicked.
        PaymentAgreementService.getPaymentAgreementsSummaries(new WidgetResponseListener<PaymentAgreementSummaries[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSummaries();
            }
        }) {
            @Override
            public void success(PaymentAgreementSummaries[] result) {
                ArrayList<ListItemModel<PaymentAgreementSummaries>> items = new ArrayList<>();
                if (result != null) {
                    for (PaymentAgreementSummaries summary : result) {
                        items.add(new ListItemModel<>(summary.getTitle(), null, summary.getDescription(), null, summary));
                    }
                }
                // A raw ListItemModel array is used because Java cannot create a generic array.
                mAdapter.setItems(items.toArray(new ListItemModel[items.size()]));
                // Shows the empty text when the result is null or has no summaries.
                findViewById(R.id.paymentAgreementWidgetEmpty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void done() {
                super.done();
                // Qualified with the outer class, because a bare done() would call this listener's
                // own override again.
                PaymentAgreementWidget.this.done();
            }
        });
    }

    @Override
    protected CharSequence getTitle() {
        return getContext().getString(R.string.payment_agreements_title);
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.payment_agreement_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Other footer items are not consumed here.
                if (item.getItemId() == R.id.payment_agreement_widget_action_view_all) {
                    startActivity(PaymentAgreementListActivity.getLauncherIntent(getContext()));
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        // Both availability checks read the payment agreement flag: this one from the login
        // service configuration, the next one from the widget configuration.
        return serviceConfiguration.isPaymentAgreement();
    }

    @Override
    public boolean isWidgetAvailable(final WidgetServiceConfigurationModel configuration) {
        return configuration.isPaymentAgreement();
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        final ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return PaymentAgreementListActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getString(R.string.payment_agreements_title);
            }

            @Override
            public int getOverviewCount(final Overview overview) {
                // Returns -1 instead of a count; the overview is not read.
                return -1;
            }
        });
        return actions;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    /**
     * Country specific behaviour of the tile; the Danish one has nothing to vary yet.
     */
    public interface State {
    }

    public static class DKState implements State {
    }
}
