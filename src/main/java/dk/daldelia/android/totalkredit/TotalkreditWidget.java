/*
 * A dashboard widget with a single button, and no title or footer menu, that opens
 * TotalkreditActivity. It appears only if both the login service configuration and the operational
 * status configuration enable the feature. It also offers one widget action that builds the same
 * launch intent.
 */
package dk.daldelia.android.totalkredit;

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

public class TotalkreditWidget extends AbstractWidget {

    public TotalkreditWidget(final String id, final boolean expanded, final Map<String, Object> arguments) {
        super(id, expanded, arguments);
    }

    @Override
    protected boolean hasHeaderView() {
        return false;
    }

    @Override
    protected View onCreateView(final ViewGroup parent, final Bundle savedInstanceState) {
        // The inflated layout must contain the buttonTotalKredit view that onWidgetCreated looks
        // up.
        return LayoutInflater.from(getContext()).inflate(R.layout.totalkredit_widget, parent, false);
    }

    @Override
    public void onWidgetCreated(final Bundle savedinstance) {
        super.onWidgetCreated(savedinstance);
        ((TextView)findViewById(R.id.buttonTotalKredit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same launcher intent as the widget action in getWidgetActions, so both
                // entry points open the same screen.
                startActivity(TotalkreditActivity.getLauncherIntent(getContext()));
            }
        });
    }

    @Override
    protected CharSequence getTitle() {
        return null;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return 0;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return null;
    }

    /**
     * This is one of two separate gates: it checks the user's service configuration, while
     * isWidgetAvailable checks the operational status flag for the loans.
     */
    @Override
    public boolean isServiceAvailable(final ServiceConfiguration configuration) {
        return configuration.isTotalkredit();
    }

    @Override
    public boolean isWidgetAvailable(final WidgetServiceConfigurationModel operationalStatusConfiguration) {
        return operationalStatusConfiguration.isTotalkreditLoans();
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        // Builds exactly one action. Its label comes from the totalkredit_title string, and
        // getOverviewCount returns -1 for every overview.
        final ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add(new WidgetAction() {
           @Override
            public Intent getAction() {
               return TotalkreditActivity.getLauncherIntent(context);
           }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(R.string.totalkredit_title);
            }

            @Override
            public int getOverviewCount(final Overview overview) {
                return -1;
            }
        });
        return actions;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }
}
