/*
 * Hosts the overview fragment for one market index passed in through the launcher intent.
 * getLauncherIntent stores the index as a serializable extra, and onCreate reads it back only when
 * the fragment manager holds no fragment under this tag. After recreation the restored fragment is
 * reused, so the fragment is added and the title set only on first creation.
 */
package dk.daldelia.android.investment.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.model.MarketIndex;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class MarketOverviewActivity extends AbstractTaskActivity {
	/**
	 * Both tags are prefixed with the class name so they stay distinct from other classes' keys.
	 */
	private static final String TAG_INVESTMENT_MARKET_FRAGMENT = MarketOverviewActivity.class.getName() + "TAG_INVESTMENT_MARKET_FRAGMENT";
	private static final String TAG_INVESTMENT_SELECTED_MARKET = MarketOverviewActivity.class.getName() + "TAG_INVESTMENT_SELECTED_MARKET";

	public static Intent getLauncherIntent(Context context,
										   MarketIndex selected) {
		Intent launcherIntent = new Intent(context,
				MarketOverviewActivity.class);
		launcherIntent.putExtra(TAG_INVESTMENT_SELECTED_MARKET, selected);
		return launcherIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();

		MarketOverviewFragment fragment = (MarketOverviewFragment) fm.findFragmentByTag(TAG_INVESTMENT_MARKET_FRAGMENT);

		// create the fragment and data the first time
		if (fragment == null) {

			// The extra is read under the same key getLauncherIntent wrote it with.
			MarketIndex selected = (MarketIndex) getIntent().
					getSerializableExtra(TAG_INVESTMENT_SELECTED_MARKET);

			// add the fragment
			fragment = MarketOverviewFragment.newInstance(selected);
			fm.beginTransaction()
					.add(getMainContentFrameResourceId(), fragment,
							TAG_INVESTMENT_MARKET_FRAGMENT).commit();
			// The title comes from the index name, set by this call rather than through
			// getTitleId.
			setTitle(selected.getName());
		}
	}

	@Override
	protected int getTitleId() {
		return 0;
	}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
		return true;
	}
	@Override
	protected boolean isSecure() {
		return true;
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}

}
