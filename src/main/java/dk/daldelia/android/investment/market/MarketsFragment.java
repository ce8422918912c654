/*
 * Lists all market indexes in a RecyclerView and refreshes them through a ServerPoller set to
 * 15000. Each poll calls getMarkets, whose listener fills the list on success and, in done, hides
 * the progress indicator and hands control back to the poller. onResume shows the indicator and
 * starts polling, and onPause suspends it. Clicking a row opens MarketOverviewActivity for that
 * index.
 */
package dk.daldelia.android.investment.market;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ItemClickSupport;
import dk.daldelia.android.investment.integration.MarketService;
import dk.daldelia.android.investment.integration.ServerPoller;
import dk.daldelia.android.investment.model.MarketIndex;

public class MarketsFragment extends AbstractTaskFragment implements ServerPoller.Callback {

	private ServerPoller poller;

	static MarketsFragment newInstance() {
		MarketsFragment fragment = new MarketsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// instantiate the view from an xml resource
		View rootView = inflater.inflate(R.layout.markets_fragment,
				container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// No source id is given, and pollback ignores the source it receives.
		poller = new ServerPoller(this, 15000);
	}

	@Override
	public void pollback(int source) {
		// The fetch starts on whichever thread delivers the poll, with no Handler post as in the
		// overview fragment.
		getMarkets();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (poller != null) {
			// The progress indicator is shown on every resume, not only on the first load.
			runAndShowProgressIndicator();
			poller.run();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (poller != null) {
			poller.suspend();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		poller = null;
	}

	private void getMarkets() {
		MarketService.getMarketIndexes(new AbstractResponseListener<MarketIndex[]>(this) {
			@Override
			public void success(MarketIndex[] data) {
				setMarketData(data);
			}

			@Override
			public void done() {
				stopAndHideProgressIndicator();
				poller.done();
			}
		});
	}

	private void setMarketData(final MarketIndex[] data) {
		// A null result leaves the current list as it is.
		if(data == null)
			return;

		final MarketIndexAdapter adapter = new MarketIndexAdapter(getActivity(), data);
		RecyclerView rv = (RecyclerView) findViewById(R.id.investment_markets_list);

		// Click support is attached on each refresh, with a listener bound to that refresh's
		// adapter, so positions map to the indexes shown.
		ItemClickSupport.addTo(rv).setOnItemClickListener(
				new ItemClickSupport.OnItemClickListener() {
					@Override
					public void onItemClicked(RecyclerView recyclerView, int position, View v) {
						MarketIndex indexRec = adapter.getItem(position);
						startActivity(MarketOverviewActivity.getLauncherIntent(getActivity(), indexRec));
					}
				}
		);

		rv.setAdapter(adapter);
		// The adapter and a vertical LinearLayoutManager are set anew on each refresh.
		rv.setLayoutManager(new LinearLayoutManager(getContext()));
	}

}
