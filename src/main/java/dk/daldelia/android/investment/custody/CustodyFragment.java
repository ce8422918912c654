/*
 * Shows one custody: a top area with name, market value and display id, a list header with
 * intraday change and available balance, and a grouped list of held shares, bonds and funds. The
 * custody arrives in the arguments from newInstance; onActivityCreated wires the list, swipe
 * refresh and trade buttons, then starts a full load through getCustodySecurities unless an
 * adapter already exists. A successful full load fills the groups, adds the header and starts a
 * ServerPoller whose pollback refetches content into the existing adapter, ignoring errors. The
 * poller is resumed in onResume, suspended in onPause and on manual refresh, and dropped in
 * onDestroy, while mCustody is replaced by each newly received custody model.
 */
package dk.daldelia.android.investment.custody;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.integration.ServerPoller;
import dk.daldelia.android.investment.model.CustodyAsset;
import dk.daldelia.android.investment.model.CustodyContent;
import dk.daldelia.android.investment.model.CustodyContentGroup;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.SecurityType;
import dk.daldelia.android.investment.search.SecuritySearchActivity;
import dk.daldelia.android.investment.security.SecurityDetailsActivity;
import dk.daldelia.android.investment.trade.SecuritySellOverviewActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for showing details of a specific depot, and its content of shares, bonds and funds
 */
public class CustodyFragment extends AbstractTaskFragment implements ServerPoller.Callback
{
  private static final String TAG                            = CustodyFragment.class.getSimpleName();
  /**
   * Bundle key for the serialized custody, prefixed with the class name.
   */
  private static final String TAG_INVESTMENT_CUSTODY_SELECTED = CustodyFragment.class.getName() + "TAG_INVESTMENT_CUSTODY_SELECTED";
  /**
   * Poll interval in milliseconds (15 seconds), used both for the poller and for its first run.
   */
  private static final int REFRESH_INTERVAL = 15000;
  
  /**
   * Inflated once; added to the list when content loads and removed on swipe refresh.
   */
  private View                   mListViewHeader;
  private CustodyDetailsModel    mCustody;
  private ListView               mCustodyContentListView;
  /**
   * Replaced by each full load; still null until the first one, which onActivityCreated uses to
   * decide whether to fetch.
   */
  private CustodyContentAdapter  mCustodyContentAdapter;
  /**
   * Null until the first successful full load and again after onDestroy, so lifecycle callbacks
   * and background reloads do nothing without it.
   */
  private ServerPoller           mPoller;
  private SwipeRefreshLayout     mSwipeRefreshLayout;

  /**
   * The custody travels in the fragment arguments, where onActivityCreated reads it back.
   */
  static CustodyFragment newInstance(CustodyDetailsModel custody)
  {
    CustodyFragment fragment = new CustodyFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable(TAG_INVESTMENT_CUSTODY_SELECTED, custody);
    fragment.setArguments(bundle);
    return fragment;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.custody_fragment, container, false);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Allow for extra ActionBar items
    setHasOptionsMenu(true);
  
    // Arguments are only read when no custody is held yet, so a custody updated by a later load is
    // kept.
    if (mCustody == null)
    {
      mCustody = (CustodyDetailsModel) getArguments().getSerializable(TAG_INVESTMENT_CUSTODY_SELECTED);
    }
    
    // Without a custody nothing is wired up: no listeners, adapter or load.
    if (mCustody == null)
    {
      return;
    }
    // Fills the top area at once from the known model, before content arrives.
    setCustodyData(mCustody);
    
    mCustodyContentListView = findViewById(R.id.investment_custody_content_list);
    mCustodyContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Opens details for the tapped asset, passing the current custody along.
        CustodyAsset custodyAsset = mCustodyContentAdapter.getSelectedItem(mCustodyContentListView, position).getCustodyAsset();
        startActivity(SecurityDetailsActivity.getLauncherIntent(getActivity(), custodyAsset.getSecurity(), mCustody));
      }
    });
    
    mSwipeRefreshLayout = findViewById(R.id.investement_swipe_to_refesh);
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override
      public void onRefresh()
      {
        refresh();
      }
    });
  
    // Swipe stays disabled while no adapter exists or it is loading, so a swipe cannot start a
    // second load on top of one in progress.
    adjustRefreshEnabled();
    
    // Prepare header view
    mListViewHeader = LayoutInflater.from(getContext()).inflate(R.layout.custody_fragment_details, mCustodyContentListView, false);
    // Configure text stacks to animate text changes, by using two text views when changing the text value
    TextSwitcherHelper.setupChangeView(mListViewHeader.findViewById(R.id.investment_custody_details_change), 60);
    
    // Buy/Sell buttons only show if service is enabled
    ServiceConfiguration serviceConfiguration = ((ServiceConfiguration) MobilebankConfiguration.getInstance().getServiceConfiguration());
    if (serviceConfiguration != null
          && serviceConfiguration.getInvestment() != null
          && serviceConfiguration.getInvestment().isTrade())
    {
      FloatingActionButton sellButton = findViewById(R.id.investment_custodies_sell);
      sellButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          startActivity(SecuritySellOverviewActivity.getLauncherIntent(getContext(), mCustody));
        }
      });
  
      FloatingActionButton buyButton = findViewById(R.id.investment_custodies_buy);
      buyButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          startActivity(SecuritySearchActivity.getLauncherIntent(getContext(), mCustody));
        }
      });
    }
  
    // If we havent been set wiht data previous
    if (mCustodyContentAdapter == null)
    {
      // Creating listview
      getCustodySecurities(false);
    }
    else if (!mCustodyContentAdapter.isLoading())
    {
      setupHeaderView(mCustody);
    }
    // Attaches the new or kept adapter; during a load it presents its loading state.
    mCustodyContentListView.setAdapter(mCustodyContentAdapter);
  }
  
  /**
   * Manual refresh: the poller is suspended so no background reload overlaps, a fresh full load
   * starts with refreshed set, and its new adapter replaces the old one. The header is removed and
   * added back by the load's success; the swipe spinner stops at once since the load shows its own
   * progress indicator.
   */
  private void refresh()
  {
    if (mPoller != null)
    {
      // A successful reload replaces this suspended poller with a new one.
      mPoller.suspend();
    }
    getCustodySecurities(true);
    mCustodyContentListView.setAdapter(mCustodyContentAdapter);
    // Swipe to refresh is used, headerview is not visible, so lets remove it
    mCustodyContentListView.removeHeaderView(mListViewHeader);
    mSwipeRefreshLayout.setRefreshing(false);
  }
  
  private void adjustRefreshEnabled()
  {
    // Enabled only when an adapter exists and is not loading.
    mSwipeRefreshLayout.setEnabled(mCustodyContentAdapter != null && !mCustodyContentAdapter.isLoading());
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    // Create menu items to be displayed, directly from XML
    getActivity().getMenuInflater().inflate(R.menu.custody_menu, menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the movements item is handled here, returning true after launching; every other item
    // goes to the superclass.
    if (item.getItemId() == R.id.custody_menu_movements)
    {
      startActivity(CustodyMovementActivity.getLauncherIntent(getContext(), mCustody));
    }
    else
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  /**
   * Call back specially designed for the poller, when the delay / cooldown time has passed
   *
   * @param responseCode the http rescode for the visit.
   */
  @Override
  public void pollback(int responseCode)
  {
    Log.d(TAG, "pollback: responsecode: " + responseCode);
    
    // Each poll tick starts a background reload and resets the overview cache, as a full load also
    // does.
    reloadCustodySecurities();
    // Clearing cache as we need new details
    CustodyService.resetCustodyOverviewCache();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // Null before the first successful load, so nothing polls until then.
    if (mPoller != null)
    {
      // Activating poller. Will continue where he left off, thus just calling run.
      mPoller.run();
    }
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    if (mPoller != null)
    {
      // Pausing poller. Will remember this and continue when its back.
      mPoller.suspend();
    }
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    mPoller = null;
  }
  
  /**
   * Background reload only runs while a poller exists and is not running; results go into the
   * current adapter through onCustodySecuritiesRefreshed, and completion is reported to the poller
   * through done().
   */
  private void reloadCustodySecurities()
  {
    if (mPoller != null && !mPoller.isRunning())
    {
      // Get info about deposit and to show them
      CustodyService.getCustodyContent(new AbstractResponseListener<CustodyContent>(this)
      {
        @Override
        public void success(CustodyContent result)
        {
          onCustodySecuritiesRefreshed(result);
        }
        
        @Override
        public void done()
        {
          mPoller.done();
        }
        
        @Override
        public void error(NetworkError networkError, CustodyContent content)
        {
          // Errors during automatic refresh are ignored
        }
      }, mCustody, false);
    }
  }
  
  /**
   * Get all securities that the user own/share/bonds from the server
   */
  private void getCustodySecurities(boolean refreshed)
  {
    // Each full load starts from a new adapter in loading state, dropping earlier rows;
    // adjustRefreshEnabled then disables swipe until done.
    mCustodyContentAdapter = new CustodyContentAdapter();
    mCustodyContentAdapter.loading();
    adjustRefreshEnabled();
    
    runAndShowProgressIndicator();
  
    // Get details about all the users depositn
    CustodyService.getCustodyContent(new AbstractResponseListener<CustodyContent>(this)
    {
      @Override
      public void success(CustodyContent result)
      {
        onCustodySecuritiesLoaded(result);
      }
      
      // Stops the progress indicator, reveals the details layout so top area and list appear
      // together, ends the adapter's loading state and re-enables swipe.
      @Override
      public void done()
      {
        stopAndHideProgressIndicator();
        // Show the layout, so all details are shown together
        findViewById(R.id.investment_custody_details_layout).setVisibility(View.VISIBLE);
        mCustodyContentAdapter.done();
        adjustRefreshEnabled();
      }
    }, mCustody, refreshed);
  }
  
  private void setupHeaderView(CustodyDetailsModel custody)
  {
    // The header is added as not selectable, then filled from the given model.
    mCustodyContentListView.addHeaderView(mListViewHeader, null, false);
    // Setting the details, without a poller
    setCustodyDetailsData(custody);
  }
  
  /**
   * A null result leaves the screen as it is; otherwise the new deposit details become the current
   * custody and update the top area, the header and the groups, in that order.
   */
  private void onCustodySecuritiesRefreshed(CustodyContent custodyContent)
  {
    if (custodyContent == null)
    {
      return;
    }
  
    mCustody = custodyContent.getDepositDetails();
    
    // Updating head (in case its scrolled down)
    setCustodyData(mCustody);
    // Updating details with the new data
    setCustodyDetailsData(mCustody);
    // Updating lists of securities
    setCustodyLists(custodyContent);
  }
  
  /**
   * Each group is keyed by its SecurityType name and gets its localized title plus a type-specific
   * empty label; group types other than SHARE, BOND and FUND are skipped. A null asset array
   * reaches setData as a null list.
   */
  private void setCustodyLists(CustodyContent custodyContent)
  {
    for (CustodyContentGroup group : custodyContent.getDepositContentGroups())
    {
      switch (group.getSecurityType())
      {
        case SHARE:
          mCustodyContentAdapter.addGroup(SecurityType.SHARE.name(),
                                          new CustodyAssetGroupItem(group.getSecurityTypeLocalized(), getString(R.string.investment_custody_content_shares_empty_label)));
          mCustodyContentAdapter.setData(SecurityType.SHARE.name(), getCustodyAssetAsListItem(group.getDepositAssets()));
          break;
        case BOND:
          mCustodyContentAdapter.addGroup(SecurityType.BOND.name(),
                                          new CustodyAssetGroupItem(group.getSecurityTypeLocalized(), getString(R.string.investment_custody_content_bonds_empty_label)));
          mCustodyContentAdapter.setData(SecurityType.BOND.name(), getCustodyAssetAsListItem(group.getDepositAssets()));
          break;
        case FUND:
          mCustodyContentAdapter.addGroup(SecurityType.FUND.name(),
                                          new CustodyAssetGroupItem(group.getSecurityTypeLocalized(), getString(R.string.investment_custody_content_funds_empty_label)));
          mCustodyContentAdapter.setData(SecurityType.FUND.name(), getCustodyAssetAsListItem(group.getDepositAssets()));
          break;
      }
    }
  }
  
  /**
   * Order on success: reset the overview cache, start a poller whose first run waits the full
   * interval, add the header, fill the groups, set button visibility, then update the top area; a
   * null result does none of this.
   */
  private void onCustodySecuritiesLoaded(CustodyContent custodyContent)
  {
    if (custodyContent == null)
    {
      return;
    }
    
    // Clearing cache as we need new details
    CustodyService.resetCustodyOverviewCache();
    mPoller = new ServerPoller(this, REFRESH_INTERVAL);
    mPoller.run(REFRESH_INTERVAL);
    
    setupHeaderView(custodyContent.getDepositDetails());
  
    setCustodyLists(custodyContent);
    
    ServiceConfiguration serviceConfiguration = (ServiceConfiguration) MobilebankConfiguration.getInstance().getServiceConfiguration();
    boolean tradeAllowed = serviceConfiguration != null && serviceConfiguration.getInvestment() != null && serviceConfiguration.getInvestment().isTrade();
    // Check if depots contain securities
    // If not enabled - just don't show anything
    for (CustodyContentGroup custodyContentGroup : custodyContent.getDepositContentGroups())
    {
      if (custodyContentGroup.getDepositAssets() != null && custodyContentGroup.getDepositAssets().length > 0)
      {
        // Only showing sell button if user has securities to sell
        findViewById(R.id.investment_custodies_sell_container).setVisibility(tradeAllowed ? View.VISIBLE : View.GONE);
        break;
      }
    }
    
    // Buy visibility depends only on the trade flag.
    findViewById(R.id.investment_custodies_buy_container).setVisibility(tradeAllowed ? View.VISIBLE : View.GONE);
    
    setCustodyData(custodyContent.getDepositDetails());
  }
  
  /**
   * A null array gives null; otherwise one list item per asset, in the same order.
   */
  private List<CustodyAssetListItem> getCustodyAssetAsListItem(CustodyAsset[] securities)
  {
    if (securities == null)
    {
      return null;
    }
    
    List<CustodyAssetListItem> listItems = new ArrayList<>(securities.length);
    for (CustodyAsset custodyAsset : securities)
    {
      listItems.add(new CustodyAssetListItem(custodyAsset));
    }
    
    return listItems;
  }
  
  /**
   * A null model is ignored; otherwise it becomes the current custody, and each field is only
   * overwritten when its value is present, so earlier text stays in place.
   */
  private void setCustodyData(CustodyDetailsModel custodyModel)
  {
    if (custodyModel == null)
    {
      return;
    }
    
    mCustody = custodyModel;
    
    TextView name = findViewById(R.id.investment_custody_details_name);
    if (!TextUtils.isEmpty(mCustody.getName()))
    {
      name.setText(mCustody.getName());
    }
  
    TextView marketValue = findViewById(R.id.investment_custody_details_marketvalue);
    if (mCustody.getDepositValue() != null)
    {
      marketValue.setText(mCustody.getDepositValue().getLocalizedValueWithCurrency());
    }
  
    TextView displayId = findViewById(R.id.investment_custody_details_id);
    if (!TextUtils.isEmpty(mCustody.getDisplayId()))
    {
      displayId.setText(mCustody.getDisplayId());
    }
  }
  
  /**
   * Expects a non-null model and an inflated header. A factor above zero gets a "+", e.g. 0.5
   * becomes "+" plus its localized percent; the text colour also follows the factor value.
   */
  private void setCustodyDetailsData(CustodyDetailsModel custodyModel)
  {
    // Custody details
    TextSwitcher change = mListViewHeader.findViewById(R.id.investment_custody_details_change);
    if (custodyModel.getIntradayChange() != null && custodyModel.getIntradayChange().getFactor() != null)
    {
      if (custodyModel.getIntradayChange().getFactor().getFactor() <= 0)
      {
        change.setText(custodyModel.getIntradayChange().getFactor().getLocalizedWithPercent());
      }
      else
      {
        change.setText("+" + custodyModel.getIntradayChange().getFactor().getLocalizedWithPercent());
      }
      
      ColorHelper.setTextColor(getActivity(), change, custodyModel.getIntradayChange().getFactor().getFactor());
    }
  
    // Set only when a balance exists; otherwise any earlier text stays.
    TextView available = mListViewHeader.findViewById(R.id.investment_custody_details_available);
    if (custodyModel.getAvailableBalance() != null && custodyModel.getAvailableBalance() != null)
    {
      available.setText(custodyModel.getAvailableBalance().getLocalizedValueWithCurrency());
    }
  }
}
