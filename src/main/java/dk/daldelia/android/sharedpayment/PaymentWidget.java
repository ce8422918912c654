/*
 * Shows a dashboard widget with two buttons, transfer and payment, whose labels and launched
 * intents both come from the shared payment configuration supplied by
 * SharedPaymentConfigurationProvider. The same two entries are also offered as WidgetAction
 * objects. Each action builds its intent and label when asked, using the context passed to
 * getWidgetActions. The widget has no title, header or footer menu, is marked secure, and reports
 * itself available whatever configuration it is given.
 */
package dk.daldelia.android.sharedpayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.Map;

public class PaymentWidget extends AbstractWidget {
    public PaymentWidget(String id, boolean isShown, Map<String, Object> bundles) {
        super(id, isShown, bundles);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.payment_widget, container, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        TextView buttonTransfer = (TextView) findViewById(R.id.buttonTransfer);
        TextView buttonPayment = (TextView) findViewById(R.id.buttonPayment);

        // The configuration is read once when the widget is created. Both click handlers keep this
        // reference rather than asking the provider again.
        final SharedPaymentConfiguration configuration = SharedPaymentConfigurationProvider.getSharedPaymentConfiguration();

        buttonTransfer.setText(getTransferTitleResourceId(configuration));
        buttonTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built at click time from the widget's current context and then
                // started.
                final Intent intent = getTransferIntent(getContext(), configuration);
                startActivity(intent);
            }
        });
        buttonPayment.setText(getPaymentTitleResourceId(configuration));
        buttonPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = getPaymentIntent(getContext(), configuration);
                startActivity(intent);
            }
        });
    }

    private int getTransferTitleResourceId(SharedPaymentConfiguration configuration) {
        return configuration.getTransferTitleResourceId();
    }

    private int getPaymentTitleResourceId(SharedPaymentConfiguration configuration) {
        return configuration.getPaymentTitleResourceId();
    }

    private Intent getPaymentIntent(Context context, SharedPaymentConfiguration configRes) {
        return configRes.getPaymentIntent(context);
    }

    private Intent getTransferIntent(Context context, SharedPaymentConfiguration configRes) {
        return configRes.getTransferIntent(context);
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        // Unlike the buttons, these actions read the configuration on each getWidgetActions call
        // and build their intent and label from the caller's context.
        final SharedPaymentConfiguration configuration = SharedPaymentConfigurationProvider.getSharedPaymentConfiguration();
        ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return getTransferIntent(context, configuration);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTransferTitleResourceId(configuration));
            }

            @Override
            public int getOverviewCount(Overview overview) {
                return -1;
            }
        });
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return getPaymentIntent(context, configuration);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getPaymentTitleResourceId(configuration));
            }

            @Override
            public int getOverviewCount(Overview overview) {
                return -1;
            }
        });
        return actions;
    }

    @Override
    protected CharSequence getTitle() {
        return null;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        // A zero resource id together with the null click listener below means the widget has no
        // footer menu.
        return 0;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return null;
    }

    @Override
    protected boolean hasHeaderView() {
        return false;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    /**
     * Availability is unconditional: neither the service configuration nor the widget
     * configuration is inspected.
     */
    @Override
    public boolean isServiceAvailable(ServiceConfiguration operationalStatusConfiguration) {
        return true;
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel configuration) {
        return true;
    }
}
