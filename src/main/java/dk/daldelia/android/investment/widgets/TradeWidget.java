/*
 * Supplies an investment widget with buy and sell entry points. It inflates the trade_widget
 * layout with no title, header or footer menu. Once the widget is created, it wires the buy and
 * sell buttons to launch the security search and sell overview activities. getWidgetActions
 * exposes the same two destinations as labelled actions. Whether the widget is offered depends
 * only on the investment trade flag in the service configuration.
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
import dk.daldelia.android.investment.trade.SecuritySellOverviewActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.Map;

public class TradeWidget extends AbstractWidget {

	/**
	 * @param id       The id of the widget
	 * @param expanded Whether the widget is maximised or not
	 * @param args     arguments passed to the widget
	 */
	public TradeWidget(String id, boolean expanded, Map<String, Object> args) {
		super(id, expanded, args);
	}

	@Override
	public boolean isWidgetAvailable(WidgetServiceConfigurationModel operationalStatusConfiguration) {
		// Returns true whatever the operational status; gating happens only in isServiceAvailable.
		return true;
	}

	@Override
	public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
		// A null configuration or a null investment section gives false instead of throwing, so
		// the trade service is hidden in that case.
		return serviceConfiguration != null && serviceConfiguration.getInvestment() != null ?
				serviceConfiguration.getInvestment().isTrade() :
				false;
	}

	@Override
	protected View onCreateView(ViewGroup viewGroup, Bundle bundle) {
		// Passing false inflates with the parent's layout parameters but returns the view
		// unattached.
		return LayoutInflater.from(getContext()).inflate(R.layout.trade_widget, viewGroup, false);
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
	protected int getWidgetFooterMenuResourceId() {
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
	public void onWidgetCreated(Bundle savedInstanceState) {
		super.onWidgetCreated(savedInstanceState);

		// Despite its name, this is the buy button; it opens the security search.
		TextView completeButton = (TextView)findViewById(R.id.buttonBuy);
		// The null checks let a layout without either button still build without a crash.
		if (completeButton != null) {
			completeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(SecuritySearchActivity.getLauncherIntent(getContext()));
				}
			});
		}

		TextView sellButton = (TextView)findViewById(R.id.buttonSell);
		if (sellButton != null) {
			sellButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(SecuritySellOverviewActivity.getLauncherIntent(getContext()));
				}
			});
		}
	}

	@Override
	public ArrayList<WidgetAction> getWidgetActions(final Context context) {
		// Actions are added in a fixed order, buy before sell.
		ArrayList<WidgetAction> actions = new ArrayList<WidgetAction>();

		actions.add(new WidgetAction() {
			@Override
			public Intent getAction() {
				// A new intent is built from the captured context on each call.
				return SecuritySearchActivity.getLauncherIntent(context);
			}

			@Override
			public CharSequence getlabel() {
				return context.getResources().getString(R.string.investment_action_buy);
			}

			@Override
			public int getOverviewCount(Overview overview) {
				// Both actions return -1 for any overview, so no count comes from overview data.
				return -1;
			}
		});

		actions.add(new WidgetAction() {
			@Override
			public Intent getAction() {
				return SecuritySellOverviewActivity.getLauncherIntent(context);
			}

			@Override
			public CharSequence getlabel() {
				return context.getResources().getString(R.string.investment_action_sell);
			}

			@Override
			public int getOverviewCount(Overview overview) {
				return -1;
			}
		});

		return actions;
	}
}
