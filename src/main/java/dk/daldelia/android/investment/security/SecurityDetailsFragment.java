/*
 * Shows one security's details screen and drives a chain of downloads whose results live in the
 * fragment's fields. Details come first. Their callback starts the extra-details request
 * (information, dividends and sheets). That callback starts the custody lookup, which decides
 * whether selling is offered. Each step passes the isRunning() guard and shows the progress
 * overlay, and each success stops the running task before it chains into the next step. Once the
 * screen is resumed, a ServerPoller calls pollback, which refreshes only the details whenever they
 * say auto-update is on. Details, extra details and the history period survive recreation through
 * the saved-state Bundle, and user actions go to the hosting activity through Callback.
 */
package dk.daldelia.android.investment.security;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.integration.SecurityDetailsService;
import dk.daldelia.android.investment.integration.ServerPoller;
import dk.daldelia.android.investment.model.CustodySecurity;
import dk.daldelia.android.investment.model.DividendComparator;
import dk.daldelia.android.investment.model.Factor;
import dk.daldelia.android.investment.model.Risk;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.SecurityType;
import dk.daldelia.android.investment.ui.AdjustableViewPager;
import dk.daldelia.android.investment.ui.ExpandablePanel;
import dk.daldelia.android.investment.ui.LabelValueConfiguration;
import dk.daldelia.android.investment.ui.LabelValueIconItem;
import dk.daldelia.android.investment.ui.LabelValueItem;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.ui.CustomViewPagerIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * Fragment for displaying security details, loads the live price and history
 */
public class SecurityDetailsFragment extends AbstractTaskFragment implements ServerPoller.Callback {
    /**
     * Each Bundle key is prefixed with the class name, which keeps it apart from keys that other
     * components put into the same argument or saved-state Bundle.
     */
    private static final String DATA_INVESTMENT_SECURITY_SELECTED = SecurityDetailsFragment.class.getName() + "DATA_INVESTMENT_SECURITY_SELECTED";
    /**
     * Unboxed into mSelectedHistoryPeriod in onActivityCreated, so a fresh screen starts at period
     * 0 unless saved state holds another value.
     */
    private static final Integer DEFAULT_HISTORY_PERIOD = 0;
    private static final String DATA_SECURITY = SecurityDetailsFragment.class.getName() + "DATA_SECURITY";
    private static final String DATA_SECURITY_HISTORY = SecurityDetailsFragment.class.getName() + "DATA_SECURITY_HISTORY";
    private static final String DATA_SECURITY_HISTORY_PERIOD = SecurityDetailsFragment.class.getName() + "DATA_SECURITY_HISTORY_PERIOD";
    private static final String DATA_SECURITY_DETAILS = SecurityDetailsFragment.class.getName() + "DATA_SECURITY_DETAILS";
    private static final String DATA_SECURITY_EXTRA_DETAILS = SecurityDetailsFragment.class.getName() + "DATA_SECURITY_EXTRA_DETAILS";
    private static final String TAG = SecurityDetailsFragment.class.getName();
    /**
     * These are the containers that onExtraDetailsError hides. Each id must exist in the inflated
     * layout, because that loop calls setVisibility without a null check.
     */
    private static final int[] EXTRA_DETAILS_CONTAINER_IDS = new int[]{R.id.sheets_layout, R.id.dividends_expandable_layout, R.id.information_expandable_layout};

    private SecurityModel mSecurity;
    private ServerPoller poller;
    private View mExtraDetailsError;
    private SecurityDetailsModel mSecurityDetails;
    private SecurityExtraDetails mSecurityExtraDetails;
    /**
     * Filled only by the custody lookup and never written to saved state. After recreation,
     * restored extra details lead through onExtraDetailsLoaded to a fresh lookup, which refills
     * this field.
     */
    private CustodySecurity[] mCustodySecurities;
    private ChartPagerAdapter mAdapterViewPager;
    private AdjustableViewPager mChartViewPager;
    /**
     * Set to the default, overwritten from saved state when there is any, and written back in
     * onSaveInstanceState.
     */
    private int mSelectedHistoryPeriod;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment.
     * Runnables posted from pollback therefore run on that thread.
     */
    private Handler mHandler = new Handler();
    private View mProgressIndicator;
    /**
     * Assigned by casting the host context in onAttach. Any host activity that does not implement
     * Callback fails there with a ClassCastException.
     */
    private Callback listener;


    /**
     * Creates a new instance of this fragment
     *
     * @param selected the security that this fragment is responsible for
     * @return the created fragment
     */
    static SecurityDetailsFragment newInstance(SecurityModel selected) {
        // The security travels in the arguments Bundle, so the framework can recreate the fragment
        // with the same security after a configuration change.
        final SecurityDetailsFragment securityDetailsFragment = new SecurityDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(DATA_INVESTMENT_SECURITY_SELECTED, selected);
        securityDetailsFragment.setArguments(arguments);
        return securityDetailsFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the whole attachment. The buy, sell and help click handlers call it directly.
        listener = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.security_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // init
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // The default is set first, so a missing saved state leaves period 0. The later restore
        // block can still replace it.
        mSelectedHistoryPeriod = DEFAULT_HISTORY_PERIOD;

        // get selected security
        Bundle arguments = getArguments();
        // The argument is read first, and a saved DATA_SECURITY value further down overrides it
        // when the fragment is being recreated.
        mSecurity = (SecurityModel) arguments.getSerializable(DATA_INVESTMENT_SECURITY_SELECTED);

        // show loading animation
        mExtraDetailsError = findViewById(R.id.extraDetailsError);

        // Assigned here, before any request can start, because showProgressIndicator and
        // hideProgressIndicator use this view without a null check.
        mProgressIndicator = findViewById(R.id.progress_loader_layout);
        mProgressIndicator.setVisibility(View.GONE);
        findViewById(R.id.progressBarCircle).setVisibility(View.VISIBLE);

        // set onClick
        findViewById(R.id.extraDetailsRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getExtraDetails();
            }
        });

        // The TextSwitcher's child views are styled up front, so the first setText in
        // displayDetails already renders with that style and size.
        TextSwitcherHelper.configureSubViews(findViewById(R.id.factor), R.style.ListText_MultiLine_Secondary, 14);

        View buyBtn = findViewById(R.id.investment_security_details_buy);
        // The buy and sell buttons are optional in the layout and get listeners only when present.
        // The help icon below is assumed to exist.
        if (buyBtn != null) buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.buy(mSecurityDetails, mSecurityExtraDetails, true);
            }
        });

        View sellBtn = findViewById(R.id.investment_security_details_sell);
        // mCustodySecurities may still be null here if the custody lookup has not finished. It is
        // passed through as it is.
        if (sellBtn != null) sellBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.sell(mSecurityDetails, mSecurityExtraDetails, mCustodySecurities);
            }
        });

        ImageView helpIcon = (ImageView) findViewById(R.id.helpIcon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.info();
            }
        });

        // Clicking anywhere on the expandable section toggles the ExpandablePanel nested inside
        // it. The same pattern is used for the information section below.
        final ViewGroup dividendsLayout = (ViewGroup) findViewById(R.id.dividends_expandable_layout);
        if (dividendsLayout != null) {
            dividendsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ExpandablePanel) dividendsLayout.findViewById(R.id.expandablePanel)).togglePanel();
                }
            });
        }

        final ViewGroup informationLayout = (ViewGroup) findViewById(R.id.information_expandable_layout);
        if (informationLayout != null) {
            informationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ExpandablePanel) informationLayout.findViewById(R.id.expandablePanel)).togglePanel();
                }
            });
        }

        // Saved state overrides the argument values. If the details come back non-null, the
        // network call below is skipped and the screen is rebuilt from memory.
        if (savedInstanceState != null) {
            mSecurity = (SecurityModel) savedInstanceState.getSerializable(DATA_SECURITY);
            mSelectedHistoryPeriod = savedInstanceState.getInt(DATA_SECURITY_HISTORY_PERIOD);
            mSecurityDetails = (SecurityDetailsModel) savedInstanceState.getSerializable(DATA_SECURITY_DETAILS);
            mSecurityExtraDetails = (SecurityExtraDetails) savedInstanceState.getSerializable(DATA_SECURITY_EXTRA_DETAILS);
        }

        // Details are downloaded only when none were restored. Restored details skip getDetails
        // and are displayed directly.
        if (mSecurityDetails == null) {
            getDetails();
        } else {
            onDetailsLoaded();
        }

        // The poller is created after the first load is started. onResume, which the lifecycle
        // calls after this method, starts it, and onPause suspends it. The interval argument is 15
        // * 1000 = 15000.
        poller = new ServerPoller(SecurityDetailsFragment.this, 15 * 1000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // mCustodySecurities is left out, so a restored screen fetches custody data again.
        outState.putSerializable(DATA_SECURITY, mSecurity);
        outState.putSerializable(DATA_SECURITY_DETAILS, mSecurityDetails);
        outState.putInt(DATA_SECURITY_HISTORY_PERIOD, mSelectedHistoryPeriod);
        outState.putSerializable(DATA_SECURITY_EXTRA_DETAILS, mSecurityExtraDetails);
    }

    /**
     * Inflates nothing, so the menu must already contain action_favorite when this runs. The icon
     * and title reflect the archive's current favorite state for mSecurity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // init
        MenuItem favorite = menu.findItem(R.id.action_favorite);

        // set icon
        if (mSecurity != null && FavoritesArchive.getInstance().isFavorite(mSecurity.getId())) {
            favorite.setIcon(getRatingOnDrawable());
            favorite.setTitle(R.string.investment_favorite_remove_contentDescription);
        } else {
            favorite.setIcon(getRatingOffDrawable());
            favorite.setTitle(R.string.investment_favorite_add_contentDescription);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle favorite menu item
        if (item.getItemId() == R.id.action_favorite) {
            // A security that is not yet a favorite is added and the item switches to the filled
            // star with the remove title. Any other case falls to the else branch, which deletes
            // it and shows the outline star.
            if (mSecurity != null && !FavoritesArchive.getInstance().isFavorite(mSecurity.getId())) {
                // toggle security as favorite and update icon
                FavoritesArchive.getInstance().addFavorite(mSecurity);
                item.setIcon(getRatingOnDrawable());
                item.setTitle(R.string.investment_favorite_remove_contentDescription);

                Toast.makeText(getActivity(), R.string.investment_favorite_added, Toast.LENGTH_SHORT).show();
            } else {
                // toggle security as non-favorite and update icon
                FavoritesArchive.getInstance().deleteFavorite(mSecurity.getId());
                item.setIcon(getRatingOffDrawable());
                item.setTitle(R.string.investment_favorite_add_contentDescription);

                Toast.makeText(getActivity(), R.string.investment_favorite_removed, Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Drawable getRatingOnDrawable() {
        Drawable ratingOn = getResources().getDrawable(R.drawable.ic_star_black_24dp);
        // SRC_ATOP with white repaints every drawn pixel white while keeping the icon's own alpha.
        // The star shape survives on a dark toolbar.
        ratingOn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        return ratingOn;
    }

    private Drawable getRatingOffDrawable() {
        Drawable ratingOff = getResources().getDrawable(R.drawable.ic_star_border_black_24dp);
        ratingOff.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        return ratingOff;
    }


    @Override
    public void pollback(int reqCode) {
        // Refreshes only while the current details report auto-update. The work is posted to
        // mHandler, because the poller's callback thread is not assumed to be the UI thread.
        if (shouldPoll()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateDetails();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (poller != null) {
            // Restarts polling on each resume. The null check covers a call after onDestroy has
            // cleared the field.
            poller.run();
        }
    }

    private boolean shouldPoll() {
        // False until details have loaded, and false when their properties are missing. The poller
        // therefore triggers nothing before the first successful load.
        return mSecurityDetails != null && mSecurityDetails.getProperties() != null &&
                mSecurityDetails.getProperties().getAutoUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (poller != null) {
            // Polling stops while the fragment is not in the foreground. onResume starts it again.
            poller.suspend();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the reference makes the null guards in onResume and onPause skip the poller
        // from here on.
        poller = null;
    }

    /**
     * Fetches new details for the security and updates UI
     */
    private void updateDetails() {
        // Unlike getDetails, this refresh does not check isRunning() and shows no progress
        // overlay. It redraws only the details, not the extra details. The final argument is true
        // here and false in the initial load.
        SecurityDetailsService.getDetails(new AbstractResponseListener<SecurityDetailsModel>(SecurityDetailsFragment.this) {
            @Override
            public void success(SecurityDetailsModel result) {
                mSecurityDetails = result;

                displayDetails();
            }

            @Override
            public void done() {
                // Reports the end of this refresh to the poller on both success and failure,
                // because done() runs regardless of the outcome.
                poller.done();
            }
        }, mSecurity, true);
    }

    /**
     * Fetches the details about this security
     */
    private void getDetails() {
        // Skips the request while another task of this fragment is in progress, so overlapping
        // loads never share the overlay.
        if (isRunning()) return;

        runAndShowProgressIndicator();

        // download details
        SecurityDetailsService.getDetails(new AbstractResponseListener<SecurityDetailsModel>(SecurityDetailsFragment.this) {
            // Set in success, so done(), which runs after either outcome, does not stop the task a
            // second time.
            boolean stopHandled = false;

            @Override
            public void success(SecurityDetailsModel result) {
                stopHandled = true;
                // The task is stopped before onDetailsLoaded chains into getExtraDetails. That
                // method returns early whenever isRunning() is true.
                stopAndHideProgressIndicator();

                // keep result
                SecurityDetailsFragment.this.mSecurityDetails = result;

                onDetailsLoaded();
            }

            @Override
            public void done() {
                if (!stopHandled) {
                    stopAndHideProgressIndicator();
                }
            }
        }, mSecurity, false);
    }

    /**
     * Invoked when details have been fetched. Fetches extra details as well and chart data.
     */
    private void onDetailsLoaded() {
        // Extra details are requested only if they were not restored. Either path ends in
        // onExtraDetailsLoaded or onExtraDetailsError, and those are what make the content visible
        // through showUi.
        if (mSecurityExtraDetails == null) {
            getExtraDetails();
        } else {
            onExtraDetailsLoaded();
        }

        displayDetails();
    }

    /**
     * Will show the UI by changing the visibility of the content layout
     */
    private void showUi() {
        // The scroll content stays hidden until the extra-details step succeeds or fails. Basic
        // details alone do not reveal it.
        View contentLayout = findViewById(R.id.details_scroller);
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showProgressIndicator() {
        // Overrides the base class hooks so that the fragment's own loader view is used as the
        // progress overlay.
        mProgressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressIndicator() {
        mProgressIndicator.setVisibility(View.GONE);
    }

    /**
     * Fetches extra details (security sheets and dividends)
     */
    private void getExtraDetails() {
        // Also reached from the retry button, so the error view is hidden again before the new
        // attempt.
        if (isRunning()) return;

        runAndShowProgressIndicator();

        mExtraDetailsError.setVisibility(View.GONE);

        // download extra details
        SecurityDetailsService.getExtraDetails(new AbstractResponseListener<SecurityExtraDetails>(SecurityDetailsFragment.this) {
            // Same single-stop pattern as in getDetails. On failure, error() swaps in the retry
            // view and done() still stops the task.
            private boolean stopHandled = false;

            @Override
            public void success(SecurityExtraDetails result) {
                // keep result
                SecurityDetailsFragment.this.mSecurityExtraDetails = result;

                // The result is stored before the task stops, and the task stops before
                // onExtraDetailsLoaded calls getCustodySecurities, which is also guarded by
                // isRunning().
                stopHandled = true;
                stopAndHideProgressIndicator();

                onExtraDetailsLoaded();
            }

            @Override
            public void error(NetworkError error, SecurityExtraDetails result) {
                // Leaves mSecurityExtraDetails unchanged, which on a first load is still null. A
                // later retry or restore therefore requests it again.
                onExtraDetailsError();
            }

            @Override
            public void done() {
                if (!stopHandled) {
                    stopAndHideProgressIndicator();
                }
            }
        }, mSecurity, false);
    }

    /**
     * Invoked when extra details have been loaded (dividends and security sheets). Will show the UI.
     */
    private void onExtraDetailsLoaded() {
        // get custodies security for security
        getCustodySecurities();

        // get configuration
        ServiceConfiguration configuration = (ServiceConfiguration) MobilebankConfiguration.getInstance().getServiceConfiguration();

        // Trading needs both the global investment configuration and the security itself to allow
        // it. For example, with configuration trade true and extra details isTradable false, the
        // dialog is shown and the buttons are hidden. With configuration trade false, the
        // security's flag is never consulted and no dialog appears.
        boolean tradable = false;
        if (configuration != null && configuration.getInvestment() != null) {
            tradable = configuration.getInvestment().isTrade();
        }

        if (tradable && mSecurityExtraDetails != null) {
            if (!mSecurityExtraDetails.isTradable()) {
                showAlertDialog(R.string.investment_security_not_tradable_title, R.string.investment_security_not_tradable_information);
            }

            // Only reached when configuration permits trading, so this can only narrow true down
            // to false, never widen it.
            tradable = mSecurityExtraDetails.isTradable();
        }

        // set tradable or not
        mExtraDetailsError.setVisibility(View.GONE);
        findViewById(R.id.investment_security_details_buy_sell_container).setVisibility(tradable ? View.VISIBLE : View.GONE);
        findViewById(R.id.investment_security_details_buy_button_container).setVisibility(tradable ? View.VISIBLE : View.GONE);
        // The sell container is always hidden here. Only onCustodySecuritiesLoaded shows it again,
        // once the custody lookup returns at least one entry.
        findViewById(R.id.investment_security_details_sell_button_container).setVisibility(View.GONE);


        // set extra details
        displayExtraDetails();

        showUi();
    }

    private void onExtraDetailsError() {
        // remove all extra details views
        for (int id : EXTRA_DETAILS_CONTAINER_IDS) {
            // Hides the sheets, dividends and information sections. The basic details drawn
            // earlier remain, and showUi still reveals the content.
            View view = findViewById(id);
            view.setVisibility(View.GONE);
        }

        // show error view with retry button
        mExtraDetailsError.setVisibility(View.VISIBLE);

        showUi();
    }

    /**
     * Fetches information about what Custody securities this security is being used by and updates the UI to reflect this
     */
    private void getCustodySecurities() {
        // Because of this guard, the custody lookup is silently skipped if another task is still
        // marked as running when onExtraDetailsLoaded calls it.
        if (isRunning()) return;

        runAndShowProgressIndicator();

        // Asks the custody service which custody holdings contain mSecurity. The array it returns
        // is what the sell callback hands to the host.
        CustodyService.hasSecurity(new AbstractResponseListener<CustodySecurity[]>(SecurityDetailsFragment.this) {
            private boolean stopHandled = false;

            @Override
            public void success(CustodySecurity[] result) {
                // keep the returned custodies for this security
                mCustodySecurities = result;

                // Same single-stop pattern as the other requests. When the call fails, done()
                // stops the task and the sell button stays hidden.
                stopHandled = true;
                stopAndHideProgressIndicator();

                onCustodySecuritiesLoaded();
            }

            @Override
            public void done() {
                if (!stopHandled) {
                    stopAndHideProgressIndicator();
                }
            }
        }, mSecurity);
    }


    /**
     * Invoked when information about what Custody securities this security is being used by has been fetched
     */
    private void onCustodySecuritiesLoaded() {
        // display sell button if user has security
        if (mCustodySecurities != null && mCustodySecurities.length > 0) {
            // An empty array behaves like null. Both leave the sell container as
            // onExtraDetailsLoaded set it, which is hidden.
            findViewById(R.id.investment_security_details_sell_button_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Displays details about the security
     */
    private void displayDetails() {
        // Called on the initial load and on every poll. mSecurityDetails must be non-null, because
        // name and ISIN are read without a check.
        setText(R.id.securityName, mSecurityDetails.getName());
        setText(R.id.isin, mSecurityDetails.getIsin());

        // display value
        if (mSecurityDetails.getValue() != null) {
            setText(R.id.price, mSecurityDetails.getValue().getLocalizedValueWithCurrency());
        }

        // display intradayFactor
        Integer iconTintColor = ColorHelper.getNeutralAmountColor(getContext());
        TextSwitcher intradayFactor = (TextSwitcher) findViewById(R.id.factor);
        if (intradayFactor != null) {
            if (mSecurityDetails.getIntradayChange() != null) {
                Factor factor = mSecurityDetails.getIntradayChange().getFactor();
                intradayFactor.setText(factor.getLocalizedWithPercentAndPlus());
                ColorHelper.setTextColor(getActivity(), intradayFactor, factor.getFactor());
                iconTintColor = ColorHelper.getFactorColor(getActivity(), factor);
            } else {
                // INVISIBLE rather than GONE, so the switcher keeps its space in the layout.
                intradayFactor.setVisibility(View.INVISIBLE);
            }
        }

        ImageView timelinessIndicator = (ImageView) findViewById(R.id.timelinessIndicator);
        if (timelinessIndicator != null) {
            // Delay drives both the icon and the text below, so they always describe the same data
            // freshness.
            timelinessIndicator.setImageDrawable(TimelinessHelper.getTimelinessDrawable(getContext(), mSecurityDetails.getDelay(), iconTintColor));
        }

        setText(R.id.timeliness, TimelinessHelper.getTimelinessText(getContext(), mSecurityDetails.getDelay()));

        // display lastUpdatedText
        if (mSecurityDetails.getLastTraded() != null) {
            setText(R.id.updated, mSecurityDetails.getLastTraded().getDisplayValue());
        }

        // display charts
        if (hasHistory()) {
            // display charts
            if (((AdjustableViewPager) findViewById(R.id.chartViewPager)).getAdapter() == null) {
                // The adapter is created only once per view. Later polls reuse the existing pager
                // and only push new data into it through displayMarketDepth.
                setUpChartViewPager();
            }

            // change the height to wrap content
            View chartContainer = findViewById(R.id.chartsContainer);
            // Replacing the layout params sets the width to match the parent and lets the charts
            // container size itself to its content.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            chartContainer.setLayoutParams(lp);
            // Runs on every display, including polls, so the market depth page follows each
            // refreshed set of details.
            displayMarketDepth(mSecurityDetails);

        } else {
            // hide chart container
            View chartContainer = findViewById(R.id.chartsContainer);
            if (chartContainer != null) {
                // A security without history shows no charts at all. displayMarketDepth is skipped
                // too, and the pager adapter is never created.
                chartContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Displays extra details about the security (security sheets, dividends extracted from the security extra details)
     */
    private void displayExtraDetails() {
        // Each part returns early on null extra details, so calling this before they exist draws
        // nothing.
        displayInformation();
        displayDividends();
        displaySheetLinks();
    }


    /**
     * Checks if the returned data should have history
     *
     * @return true if a history should exist for the security, false otherwise
     */
    private boolean hasHistory() {
        // Reads getProperties() without a null check, unlike shouldPoll. It relies on loaded
        // details carrying properties.
        return mSecurityDetails != null && mSecurityDetails.getProperties().getHistory();
    }

    private void displayInformation() {
        // The information section is made visible even when the list of details is empty. Risk,
        // fund type or free text can still fill it.
        if (mSecurityExtraDetails == null) return;

        // we want to show the information layout by default (even if we don't have information)
        findViewById(R.id.information_expandable_layout).setVisibility(View.VISIBLE);

        // create list of labelvalue items for both group1 and group2
        List<LabelValuePair> labelValuePairs = mSecurityExtraDetails.getDetails();
        ArrayList<LabelValueConfiguration> group1Items = new ArrayList<>();
        ArrayList<LabelValueConfiguration> group2Items = new ArrayList<>();

        // add each labelvalue pair from the information part to the group1 list
        for (LabelValuePair labelValuePair : labelValuePairs) {
            // The generic label/value pairs form the first group, laid out two per row. The named
            // fields collected below are laid out one per row after them.
            group1Items.add(new LabelValueConfiguration(labelValuePair.getLabel(), labelValuePair.getValue()));
        }


        // add information that is NOT dividends or security sheets or security lastUpdatedText
        // show Risk fields labelValuePair in group 2
        if (mSecurityExtraDetails.getRisk() != null) {
            Risk risk = mSecurityExtraDetails.getRisk();
            // Risk is the one entry that carries a tint colour. addField therefore renders it as
            // an icon item, while the other entries become plain items.
            group2Items.add(new LabelValueConfiguration(getString(R.string.investment_securitydetails_risk_label), risk.getDescription(), ColorHelper.convertRiskColorToColor(risk.getColorCode())));
        }

        // show Fund type fields
        if (StringUtils.hasText(mSecurityExtraDetails.getFundTypeName())) {
            group2Items.add(new LabelValueConfiguration(getString(R.string.investment_securitydetails_fundtype_label), mSecurityExtraDetails.getFundTypeName()));
        }

        // show information
        if (StringUtils.hasText(mSecurityExtraDetails.getInformation())) {
            group2Items.add(new LabelValueConfiguration(getString(R.string.investment_securitydetails_information), mSecurityExtraDetails.getInformation()));
        }

        LinearLayout informationLayout = (LinearLayout) findViewById(R.id.information);
        if (informationLayout != null) {
            // clear all views just in case
            informationLayout.removeAllViews();

            // The order of these calls sets the visual order: all paired rows first, then the
            // single-column rows.
            layoutFields(informationLayout, group1Items, 2);
            layoutFields(informationLayout, group2Items, 1);
        }
    }

    /**
     * Only 1 selects the single-column branch. Any other value pairs items two per row. For
     * example, five items give rows (0,1), (2,3) and (4), and item 4 is the only weighted child in
     * its row, so it spans the full width.
     */
    private void layoutFields(ViewGroup parent, List<LabelValueConfiguration> group, int fieldsPerRow) {
        if (fieldsPerRow == 1) {
            for (int i = 0; i < group.size(); i++) {
                LinearLayout row = new LinearLayout(getActivity());
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                addField(group.get(i), row);
                parent.addView(row);
            }
        } else {
            for (int i = 0; i < group.size(); i += 2) {
                LinearLayout row = new LinearLayout(getActivity());
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // add first item on left side
                addField(group.get(i), row);
                // add second item on right side
                if (i + 1 < group.size())
                    addField(group.get(i + 1), row);

                // An empty group adds no rows at all.
                parent.addView(row);
            }
        }
    }

    private void addField(LabelValueConfiguration group, LinearLayout row) {
        // Label and value must be non-null, because both are trimmed without a check.
        String label = group.getLabel().trim();
        String value = group.getValue().trim();

        // plain item when neither an image nor a tint color is set, otherwise an item with a tinted icon
        if (group.getImageResourceId() == 0 && group.getTintColor() == 0) {
            // An image id of 0 together with a tint of 0 means a plain item. A risk colour that
            // converts to 0 would therefore also produce a plain item.
            addLabelValueView(new LabelValueItem(getActivity(), label, value), row);
        } else {
            addLabelValueView(new LabelValueIconItem(getActivity(), label, value, group.getTintColor()), row);
        }
    }

    /**
     * @param item a labelvalue view that will be added to the row
     * @param row  a LinearLayout that simply has LinearLayout.LayoutParams specified and will contain {@code item}. Used to group items per row and simply add it to
     *             the information layout
     */
    private void addLabelValueView(LinearLayout item, LinearLayout row) {
        LinearLayout container = new LinearLayout(getActivity());
        // Zero width with weight 1 splits a row evenly between its containers, so two fields each
        // get half the width.
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        container.setLayoutParams(containerLayoutParams);
        container.addView(item);

        row.addView(container);
    }


    /**
     * Extracts and displays the list of dividends from the security extra details
     */
    private void displayDividends() {
        // security extra is null, no dividends
        if (mSecurityExtraDetails == null) return;

        // The section is skipped when the layout has no dividends list or when the list of
        // dividends is null or empty. In those cases the expandable section keeps its existing
        // visibility.
        ViewGroup dividendsContainer = (ViewGroup) findViewById(R.id.dividends);
        if (dividendsContainer == null) {
            return;
        }

        // no dividends, return
        if (mSecurityExtraDetails.getDividends() == null || mSecurityExtraDetails.getDividends().size() == 0) {
            return;
        }

        ViewGroup dividendsLayout = (ViewGroup) findViewById(R.id.dividends_expandable_layout);


        // Only shares and funds make the section visible. For other types the list is still
        // filled, but the section keeps whatever visibility it already had. This needs
        // mSecurityDetails to be loaded, which holds because extra details are only requested
        // after details.
        if (mSecurityDetails.getSecurityType().equals(SecurityType.SHARE) ||
                mSecurityDetails.getSecurityType().equals(SecurityType.FUND)) {
            // restore visibility
            dividendsLayout.setVisibility(View.VISIBLE);
        }

        // Clearing first keeps repeated calls, after a retry or a restore, from stacking duplicate
        // headers and rows.
        dividendsContainer.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dividends_header, dividendsContainer, false);
        dividendsContainer.addView(view);

        DividendsAdapter adapter;

        // Sorts the list held in mSecurityExtraDetails in place. That order is what the adapter
        // shows and what gets saved with the instance state.
        Collections.sort(mSecurityExtraDetails.getDividends(), new DividendComparator());

        adapter = new DividendsAdapter(getActivity(), mSecurityExtraDetails.getDividends());

        for (int i = 0, count = mSecurityExtraDetails.getDividends().size(); i < count; i++) {
            // The adapter only builds row views, one new view per dividend since no convertView is
            // passed. They are added straight to the container instead of to an AdapterView.
            final View dividendView = adapter.getView(i, null, null);
            dividendsContainer.addView(dividendView);
        }
    }

    /**
     * Extracts and displays the list of sheet links from the security extra details
     */
    private void displaySheetLinks() {
        // security extra is null, no sheet links
        if (mSecurityExtraDetails == null) return;

        ViewGroup linkList = (ViewGroup) findViewById(R.id.sheets_list);
        if (linkList == null) {
            return;
        }

        // security sheets is null, no sheet links
        if (mSecurityExtraDetails.getLinks() == null || mSecurityExtraDetails.getLinks().size() == 0) {
            return;
        }

        ViewGroup sheetsLayout = (ViewGroup) findViewById(R.id.sheets_layout);
        // Same rule as for dividends: only shares and funds reveal the sheets section, while other
        // types still get their links filled in.
        if (mSecurityDetails.getSecurityType().equals(SecurityType.SHARE)
                || mSecurityDetails.getSecurityType().equals(SecurityType.FUND)) {
            // restore visibility
            sheetsLayout.setVisibility(View.VISIBLE);

        }

        // Removes the previous links, so a redisplay does not append them a second time.
        linkList.removeAllViews();

        SheetAdapter adapter;

        adapter = new SheetAdapter(getActivity(), mSecurityExtraDetails.getLinks());

        // As with dividends, each sheet link row is built fresh from the adapter and appended to
        // the plain container.
        for (int i = 0, count = mSecurityExtraDetails.getLinks().size(); i < count; i++) {
            final View sheetsView = adapter.getView(i, null, null);
            linkList.addView(sheetsView);
        }
    }


    private void setUpChartViewPager() {
        // get the view pager
        mChartViewPager = (AdjustableViewPager) findViewById(R.id.chartViewPager);
        // The listener is attached once per pager, because setUpChartViewPager only runs while the
        // pager has no adapter.
        mChartViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                int currentItem = mChartViewPager.getCurrentItem();

                // Reads the pager's current item, which equals the selected position at this
                // point, and asks the pager to measure that page again.
                mChartViewPager.reMeasureCurrentPage(currentItem);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The child fragment manager ties the chart pages to this fragment's lifecycle rather than
        // to the activity's.
        mAdapterViewPager = new ChartPagerAdapter(getChildFragmentManager(), mSecurityDetails, mSecurity);
        mChartViewPager.setAdapter(mAdapterViewPager);
        // Keeps up to three pages on each side of the current page alive, so swiping back and
        // forth does not rebuild the chart fragments.
        mChartViewPager.setOffscreenPageLimit(3);

        // setup the indicator between the chart pages
        CustomViewPagerIndicator viewPagerIndicator = (CustomViewPagerIndicator) findViewById(R.id.viewPagerIndicator);
        // The indicator binds to the pager only after the adapter is set, so it can read the
        // number of pages.
        viewPagerIndicator.setViewPager(mChartViewPager);
        mChartViewPager.setContentDescription(getString(R.string.investment_charts_contentDescription));
    }


    /**
     * Updates the market depth chart with the given details
     *
     * @param securityDetails security details for the clicked security
     */
    private void displayMarketDepth(SecurityDetailsModel securityDetails) {
        // Must only run after setUpChartViewPager, because mAdapterViewPager is used without a
        // check. displayDetails guarantees this order.
        if (securityDetails == null) return;

        // update the market depth chart
        Fragment tickChartFragment = mAdapterViewPager.getItem(1);

        // Page index 1 is updated only when it is a SecurityMarketDepthFragment. Any other
        // fragment at that index is left untouched.
        if (tickChartFragment instanceof SecurityMarketDepthFragment) {
            ((SecurityMarketDepthFragment) tickChartFragment).updateChart(securityDetails);
        }
    }

    /**
     * Implemented by the hosting activity and cast in onAttach. It receives whatever details,
     * extra details and custody holdings the fragment holds at click time, and any of them may
     * still be null.
     */
    interface Callback {
        void info();

        void buy(SecurityDetailsModel securityDetailsModel, SecurityExtraDetails securityExtraDetailsModel, boolean trade);

        void sell(SecurityDetailsModel securityDetailsModel, SecurityExtraDetails securityExtraDetailsModel, CustodySecurity[] custodies);
    }
}
