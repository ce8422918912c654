/*
 * Shows the user's custody holdings as a grouped, pull-to-refresh list from which one asset is
 * picked for selling. The fragment is created with an optional custody. Once the host activity is
 * created, it fetches every custody's securities through CustodyService, and onCustodiesLoaded
 * turns each accepted custody into a group with one row per asset in the shared adapter. The host
 * must implement Callback, and a tap on a row hands that row's custody and asset to it. Loading,
 * the progress indicator and the swipe gesture all follow the base fragment's running state, so a
 * new load never starts while another is in flight.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.model.CustodyAsset;
import dk.daldelia.android.investment.model.CustodyAssetGroup;
import dk.daldelia.android.investment.model.CustodyContentGroup;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.ui.AbstractGroupListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SecuritySellOverviewFragment extends AbstractTaskFragment {

    /**
     * Argument key, prefixed with the class name to keep it apart from keys other classes put in
     * the same bundle.
     */
    private static final String DATA_INVESTMENT_CUSTODY =
            SecuritySellOverviewFragment.class.getName() + "DATA_INVESTMENT_CUSTODY";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CustodyAssetGroupAdapter mAdapter;
    private Callback mCallback;
    /**
     * Custody the list is restricted to, read from the arguments; null means every custody
     * returned by the service is listed.
     */
    private CustodyDetailsModel mCustody;

    /**
     * Creates the fragment without a custody filter, so onCustodiesLoaded lists all custodies.
     */
    static SecuritySellOverviewFragment newInstance() {
        return newInstance(null);
    }

    static SecuritySellOverviewFragment newInstance(CustodyDetailsModel custody) {
        SecuritySellOverviewFragment f = new SecuritySellOverviewFragment();

        Bundle args = new Bundle();
        // A null custody is stored as well, and reading it back in onActivityCreated yields null.
        args.putSerializable(DATA_INVESTMENT_CUSTODY, custody);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is cast to Callback here so that row taps can report the chosen asset; a host
        // without it fails at attach time rather than on the first tap.
        if (context instanceof Callback) {
            this.mCallback = (Callback) context;
        } else {
            throw new IllegalStateException("context must implement Callback interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.security_sell_overview_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Read again on each call, so the filter always matches the arguments the fragment was
        // built with.
        mCustody = (CustodyDetailsModel) getArguments().getSerializable(DATA_INVESTMENT_CUSTODY);

        final ListView listView = (ListView) findViewById(R.id.investment_sell_overview_list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Asset rows carry the custody they were built from, so the callback receives the
                // tapped row's own custody and asset.
                SellOverviewListItem item = (SellOverviewListItem) mAdapter.getItem(position);
                mCallback.onCustodyAssetSelected(item.getCustodyDetailsModel(), item.getCustodyAsset());
            }
        });

        this.mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A fresh adapter drops the groups of the previous load, and loadCustodies fills
                // it when the response arrives; this load passes true for noCache, where the first
                // load passes false.
                mAdapter = new CustodyAssetGroupAdapter();

                loadCustodies(true);
                listView.setAdapter(mAdapter);

                // The swipe spinner is hidden at once; while the request runs, progress is shown
                // by runAndShowProgressIndicator instead.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        // mAdapter outlives a rebuilt view, so a later onActivityCreated reuses the groups already
        // loaded instead of fetching again; only the first call loads.
        if (mAdapter == null) {
            mAdapter = new CustodyAssetGroupAdapter();

            loadCustodies(false);
        }
        listView.setAdapter(mAdapter);

        // Keeps the swipe gesture off while a load started earlier is still running; done() turns
        // it back on.
        mSwipeRefreshLayout.setEnabled(!this.isRunning());
    }

    private void loadCustodies(boolean noCache) {
        // A call made while a request runs returns without loading; the swipe gesture is also
        // disabled for that time.
        if (this.isRunning()) {
            return;
        }

        this.runAndShowProgressIndicator();
        this.mSwipeRefreshLayout.setEnabled(false);

        CustodyService.getAllCustodySecurities(new AbstractResponseListener<CustodyAssetGroup[]>(SecuritySellOverviewFragment.this) {

            @Override
            public void success(CustodyAssetGroup[] data) {
                // The whole array is passed on; filtering by custody happens in onCustodiesLoaded.
                onCustodiesLoaded(data);
            }

            @Override
            public void done() {
                // Undoes the two steps taken before the request: hides the progress indicator and
                // re-enables swiping.
                stopAndHideProgressIndicator();
                mSwipeRefreshLayout.setEnabled(true);
            }
        }, noCache);
    }

    /**
     * Appends one group per accepted custody to mAdapter, in the order the service returns them; a
     * group's rows are the assets of all its content groups flattened into one list, and content
     * groups whose asset list is null are skipped.
     */
    private void onCustodiesLoaded(CustodyAssetGroup[] custodyAssetGroups) {
        // i counts only groups actually added, so ids stay consecutive; with three custodies of
        // which only the second matches the filter, that group gets the id GROUP0.
        int i = 0;
        for (CustodyAssetGroup custodyAssetGroup : custodyAssetGroups) {
            if (mCustody != null) {
                // A filter custody with a null id matches nothing and leaves the list empty; ids
                // are compared with equals, not by reference.
                if (mCustody.getId() != null && (mCustody.getId().equals(custodyAssetGroup.getDeposit().getId()))) {
                    List<SellOverviewListItem> data = new ArrayList<>();

                    for (CustodyContentGroup contentGroup : custodyAssetGroup.getDepositContentGroups()) {
                        if (contentGroup.getDepositAssets() == null) {
                            continue;
                        }
                        for (CustodyAsset custodyAsset : contentGroup.getDepositAssets()) {
                            data.add(new SellOverviewListItem(custodyAsset, custodyAssetGroup.getDeposit()));
                        }
                    }

                    String groupId = "GROUP" + i++;
                    // The header reads the name, a dash, then the display id; the empty second
                    // argument is the group's no-content text.
                    mAdapter.addGroup(groupId, new SellOverviewGroupItem(custodyAssetGroup.getDeposit().getName() + " - " + custodyAssetGroup.getDeposit().getDisplayId(), ""));
                    mAdapter.addData(groupId, data);
                }
            } else {
                // Without a filter every custody becomes a group, even one with no assets.
                List<SellOverviewListItem> data = new ArrayList<>();

                for (CustodyContentGroup contentGroup : custodyAssetGroup.getDepositContentGroups()) {
                    if (contentGroup.getDepositAssets() == null) {
                        continue;
                    }
                    for (CustodyAsset custodyAsset : contentGroup.getDepositAssets()) {
                        data.add(new SellOverviewListItem(custodyAsset, custodyAssetGroup.getDeposit()));
                    }
                }

                String groupId = "GROUP" + i++;
                mAdapter.addGroup(groupId, new SellOverviewGroupItem(custodyAssetGroup.getDeposit().getName() + " - " + custodyAssetGroup.getDeposit().getDisplayId(), ""));
                mAdapter.addData(groupId, data);
            }
        }
    }

    /**
     * Supplies only the view for asset rows; SellOverviewGroupItem below provides the loader,
     * no-content and divider items.
     */
    private static class CustodyAssetGroupAdapter extends AbstractGroupListAdapter<SellOverviewListItem, SellOverviewGroupItem> {

        @Override
        protected int getSubViewTypeCount() {
            // A single extra view type: the asset row built by getDataView.
            return 1;
        }

        @Override
        public View getDataView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();

            // Recycled views are reused, so a field whose value is null is cleared below rather
            // than keeping the text of the row shown before.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.custody_content_group_item, parent, false);
            }

            // Precondition: the item at this position is an asset row, since custodyAsset is
            // dereferenced without a null check.
            CustodyAsset custodyAsset = (getItem(position)).getCustodyAsset();

            // Name and quantity appear only when there is a security; the quantity text is the
            // localized label, a colon, then the localized amount.
            if (custodyAsset.getSecurity() != null) {
                ViewHolder.getTextView(convertView, R.id.custody_content_group_item_name).setText(custodyAsset.getSecurity().getName());

                String label = context.getString(R.string.investment_number_label);
                ViewHolder.getTextView(convertView, R.id.custody_content_group_item_quantity)
                        .setText(label + ": "
                                + custodyAsset.getQuantity().getLocalizedQuantity());
            } else {
                ViewHolder.getTextView(convertView, R.id.custody_content_group_item_name).setText("");
                ViewHolder.getTextView(convertView, R.id.custody_content_group_item_quantity).setText("");
            }
            if (custodyAsset.getValueDefaultCurrency() != null) {
                ViewHolder.getTextView(convertView, R.id.custody_content_group_item_value)
                        .setText(custodyAsset.getValueDefaultCurrency().getLocalizedValueWithCurrency());
            } else {
                ViewHolder.getTextView(convertView, R.id.custody_content_group_item_value).setText("");
            }
            // Like the name and quantity above, this and the lines after check getSecurity()
            // for null first.
            if (custodyAsset.getSecurity() != null && custodyAsset.getSecurity().getValue() != null) {
                ViewHolder.getTextView(convertView, R.id.custody_content_group_item_price).setText(custodyAsset.getSecurity().getValue().getLocalizedValueWithCurrency());
            } else {
                ViewHolder.getTextView(convertView, R.id.custody_content_group_item_price).setText("");
            }
            TextView change = ViewHolder.getTextView(convertView, R.id.custody_content_group_item_change);
            // Text and colour of the change appear only when the whole chain of security, intraday
            // change and factor is present.
            if (custodyAsset.getSecurity() != null && custodyAsset.getSecurity().getIntradayChange() != null && custodyAsset.getSecurity().getIntradayChange().getFactor() != null) {
                change.setText(custodyAsset.getSecurity()
                        .getIntradayChange()
                        .getFactor()
                        .getLocalizedWithPercent());
                ColorHelper.setTextColor(context, change, custodyAsset.getSecurity()
                        .getIntradayChange()
                        .getFactor()
                        .getFactor());
            } else {
                change.setText("");
            }

            Integer number_zero_color = ContextCompat.getColor(context, R.color.color_number_zero);
            // Colour for the timeliness icon: the factor colour when the security has an intraday
            // change, otherwise the colour for zero numbers.
            Integer color = custodyAsset.getSecurity() != null && custodyAsset.getSecurity().getIntradayChange() != null ? ColorHelper.getFactorColor(context, custodyAsset.getSecurity()
                    .getIntradayChange()
                    .getFactor()) : number_zero_color;
            ImageView imageView = convertView.findViewById(R.id.timelinessIndicator);
            // Without a security the icon is cleared, the same way the text fields of a recycled
            // row are blanked.
            if (custodyAsset.getSecurity() != null) {
                imageView.setImageDrawable(TimelinessHelper.getTimelinessDrawable(context, custodyAsset.getSecurity().getDelay(), color));
            } else {
                imageView.setImageDrawable(null);
            }

            return convertView;
        }
    }

    private static class SellOverviewGroupItem extends AbstractGroupListAdapter.ListGroup<SellOverviewListItem> {

        /**
         * noContent is the text for an empty group; this fragment always passes an empty string.
         */
        public SellOverviewGroupItem(String groupHeader, String noContent) {
            super(groupHeader, noContent);
        }

        @Override
        protected SellOverviewListItem getLoaderListItem() {
            return SellOverviewListItem.LOADER_ITEM;
        }

        @Override
        protected SellOverviewListItem getNoContentListItem(String noContent) {
            return SellOverviewListItem.createNoContentItem(noContent);
        }

        @Override
        protected SellOverviewListItem getHeaderDividerListItem(String groupName) {
            return SellOverviewListItem.createDividerItem(groupName);
        }
    }

    private static class SellOverviewListItem extends AbstractGroupListAdapter.ListItem {

        /**
         * Row type for assets; per the comments below, 0, 1 and 2 are taken by divider, loader and
         * no-content rows.
         */
        public static final int TYPE_CUSTODY_ASSET = 3;

        // type 1: loader
        public static final SellOverviewListItem LOADER_ITEM = new SellOverviewListItem(null, TYPE_LOADER);

        private final CustodyAsset custodyAsset;
        private final CustodyDetailsModel custodyDetailsModel;

        public SellOverviewListItem(String label, int type) {
            this(label, type, null, null);
        }

        public SellOverviewListItem(String label, int type, CustodyAsset custodyAsset, CustodyDetailsModel custodyDetailsModel) {
            super(label, type);

            this.custodyAsset = custodyAsset;
            this.custodyDetailsModel = custodyDetailsModel;
        }

        /**
         * Builds an asset row without a label, keeping the custody so that a tap can pass it to
         * the callback.
         */
        public SellOverviewListItem(CustodyAsset custodyAsset, CustodyDetailsModel custodyDetailsModel) {
            this(null, TYPE_CUSTODY_ASSET, custodyAsset, custodyDetailsModel);
        }

        // type 0: divider
        public static SellOverviewListItem createDividerItem(String label) {
            return new SellOverviewListItem(label, TYPE_DIVIDER);
        }

        // type 2: no content
        public static SellOverviewListItem createNoContentItem(String noContent) {
            return new SellOverviewListItem(noContent, TYPE_NO_CONTENT);
        }

        public CustodyAsset getCustodyAsset() {
            return this.custodyAsset;
        }

        public CustodyDetailsModel getCustodyDetailsModel() {
            return this.custodyDetailsModel;
        }
    }

    /**
     * Implemented by the host activity; onAttach rejects any context that does not implement it.
     */
    interface Callback {
        void onCustodyAssetSelected(CustodyDetailsModel custodyDetailsModel, CustodyAsset custodyAsset);
    }
}
