/*
 * Hosts the markets list fragment. onCreate adds a new MarketsFragment under a fixed tag only when
 * the fragment manager has none under that tag, so a recreated activity keeps the restored
 * fragment instead of stacking a second one. The launcher intent carries no extras.
 */
package dk.daldelia.android.investment.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class MarketsActivity extends AbstractTaskActivity {
	private static final String TAG_INVESTMENT_MARKETS_FRAGMENT = MarketsActivity.class.getName() + "TAG_INVESTMENT_MARKETS_FRAGMENT";

	public static Intent getLauncherIntent(Context context) {
		return new Intent(context, MarketsActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();

		MarketsFragment fragment = (MarketsFragment) fm.findFragmentByTag(TAG_INVESTMENT_MARKETS_FRAGMENT);

		// create the fragment and data the first time
		if (fragment == null) {
			// add the fragment
			fragment = MarketsFragment.newInstance();
			fm.beginTransaction()
					.add(getMainContentFrameResourceId(), fragment,
							TAG_INVESTMENT_MARKETS_FRAGMENT)
					.commit();
		}
	}

	@Override
	protected int getTitleId() {
		// Returns 0, as the overview activity does.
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
