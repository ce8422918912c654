/*
 * Shows one market index's value and intraday change above a list of its securities, refreshed by
 * a ServerPoller set to 15000. The selected index arrives through fragment arguments; the poller
 * is created in onActivityCreated, run in onResume and suspended in onPause. pollback posts
 * getMarketOverview to the fragment's Handler. Each fetch result replaces the stored content and
 * rebuilds the list adapter, and the listener's done hands control back to the poller.
 */
package dk.daldelia.android.investment.market;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextSwitcher;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.integration.MarketService;
import dk.daldelia.android.investment.integration.ServerPoller;
import dk.daldelia.android.investment.model.MarketIndex;
import dk.daldelia.android.investment.model.MarketIndexContent;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.security.SecurityDetailsActivity;

import java.util.Arrays;
import java.util.List;

public class MarketOverviewFragment extends AbstractTaskFragment implements ServerPoller.Callback
{
	private static final String TAG_INVESTMENT_SELECTED_MARKET = MarketOverviewFragment.class.getName() + "TAG_INVESTMENT_SELECTED_MARKET";
	/**
	 * Passed to the poller and checked in pollback, so callbacks with any other source id are
	 * ignored.
	 */
	private static final int UPDATE_OVERVIEW = 833;

	/**
	 * Null until a fetch succeeds; getMarketOverview uses it to choose between the full progress
	 * indicator and a quiet refresh.
	 */
	private MarketIndexContent mMarketIndexContent;

	private MarketIndex selectedIndex;
	
	/**
	 * A Handler created without a looper binds to the thread that constructs the fragment, and
	 * posting to it moves each fetch onto that thread.
	 */
	private Handler mHandler = new Handler();
	private ServerPoller mPoller;

	static MarketOverviewFragment newInstance(MarketIndex selected) {
		MarketOverviewFragment fragment = new MarketOverviewFragment();
		Bundle args = new Bundle();
		args.putSerializable(TAG_INVESTMENT_SELECTED_MARKET, selected);
		fragment.setArguments(args);
		return fragment;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// instantiate the view from an xml resource
		View rootView = inflater.inflate(R.layout.market_overview_fragment,
				container, false);

		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		selectedIndex = (MarketIndex) getArguments().getSerializable(TAG_INVESTMENT_SELECTED_MARKET);

		// The change switcher is set up once, before any data arrives, with 60 as given.
		TextSwitcherHelper.setupChangeView(this.findViewById(R.id.investment_market_overview_securities_change), 60);

		// Created here, so it already exists when onResume calls run; both lifecycle methods still
		// check it for null.
		mPoller = new ServerPoller(this, 15000, UPDATE_OVERVIEW);
	}

	@Override
	public void pollback(int source) {
		if(source == UPDATE_OVERVIEW) {
			mHandler.post(new Runnable() {
				public void run() {
					getMarketOverview();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mPoller != null) {
			mPoller.run();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mPoller != null) {
			mPoller.suspend();
		}
	}

	private void getMarketOverview() {
		// While isRunning reports true, a poll is dropped rather than queued.
		if (this.isRunning()) {
			return;
		}
		
		// Only the first load shows the progress indicator; later refreshes call running()
		// instead, so the shown data stays in place.
		if(mMarketIndexContent == null)
			runAndShowProgressIndicator();
		else
			running();

		MarketService.getMarketIndex(new AbstractResponseListener<MarketIndexContent>(this) {
            @Override
            public void success(MarketIndexContent data) {
                setMarketData(data);
            }

            @Override
            public void done() {
                stopAndHideProgressIndicator();
                // Lets the poller fire the next refresh.
                if (mPoller != null) {
                    // The poller waits for this call, so a listener that never reaches done stops
                    // further refreshes.
                    mPoller.done();
                }
            }
        }, selectedIndex);
	}
	
	private void setMarketData(final MarketIndexContent data) {
		mMarketIndexContent = data;
		// A null result clears the stored content, so the next fetch shows the progress indicator
		// again, and no views are touched.
		if(mMarketIndexContent == null)
			return;
		// Unlike the list rows, the header reads value, intraday change and factor without null
		// checks.
		this.setText(R.id.investment_market_overview_securities_value, data.getIndex().getValue().getLocalizedValue());

		TextSwitcher changeTextView = (TextSwitcher) findViewById(R.id.investment_market_overview_securities_change);
		changeTextView.setText(data.getIndex().getIntradayChange().getFactor().getLocalizedWithPercentAndPlus());
		ColorHelper.setTextColor(getContext(), changeTextView, data.getIndex().getIntradayChange().getFactor().getFactor());
		
		List<SecurityModel> list = Arrays.asList(data.getSecurities());
		// A new adapter is built from the result on each refresh rather than updating the old one.
		final MarketOverviewAdapter adapter = new MarketOverviewAdapter(this.getContext(), list);
		ListView listView = (ListView) findViewById(R.id.investment_market_securities_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The click listener captures this refresh's adapter, so positions map to the
				// securities currently shown.
				SecurityModel security = adapter.getItem(position);
				startActivity(SecurityDetailsActivity.getLauncherIntent(
						getActivity(), security, null));
			}
		});

		// The layout is made visible only once data has been set.
		View rootView = findViewById(R.id.investment_market_overview_layout);
		rootView.setVisibility(View.VISIBLE);
	}
}
