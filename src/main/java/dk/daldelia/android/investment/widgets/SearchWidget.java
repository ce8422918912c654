/*
 * Gives a shortcut to the security search screen: the search button and the search icon both start
 * SecuritySearchActivity. It has no header, title or footer menu. The service check needs the
 * investment security flag, and widget availability follows the operational status configuration's
 * isMarkeds result.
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
import dk.daldelia.android.investment.search.SecuritySearchActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.Map;

public class SearchWidget extends AbstractWidget {

    public SearchWidget(String title, boolean isDefault, Map<String, Object> data) {
        super(title, isDefault, data);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.search_widget, container, false);
    }

    @Override
    public void onWidgetCreated(Bundle bundle) {
        super.onWidgetCreated(bundle);
        TextView button = (TextView) findViewById(R.id.buttonSearch);

        // Each view gets its listener only if the layout contains it, so either one can be absent
        // without failing.
        if (button != null) {

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivity(SecuritySearchActivity.getLauncherIntent(getContext()));
                }
            });
        }

        View imageView = findViewById(R.id.iconSearch);

        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivity(SecuritySearchActivity.getLauncherIntent(getContext()));
                }
            });
        }
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // The same check as the markets widget: the configuration, its investment section and the
        // security flag must all be present.
        return serviceConfiguration != null && serviceConfiguration.getInvestment() != null && serviceConfiguration.getInvestment().isSecurity();
    }

    @Override
    protected boolean hasHeaderView() {
        return false;
    }

    @Override
    protected CharSequence getTitle() {
        return null;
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
        // Unlike the other widgets here, availability depends on the operational status; the
        // configuration is dereferenced directly, so it must be non-null.
        return operationalStatusConfiguration.isMarkeds();
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {

        final ArrayList<WidgetAction> actions = new ArrayList<>();
        // A single action that opens search, labelled with the search header string.
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return SecuritySearchActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(R.string.investment_widget_search_header);
            }

            @Override
            public int getOverviewCount(Overview overview) {
                // Returns -1 for any overview, so no count is taken from it.
                return -1;
            }

        });

        return actions;
    }
}
