/*
 * Supplies the CustodyAssetListItem variants that AbstractGroupListAdapter.ListGroup needs for one
 * group of custody assets: a shared loader item, a no-content item showing the given message and a
 * divider item carrying the header text.
 */
package dk.daldelia.android.investment.custody;

import dk.daldelia.android.investment.ui.AbstractGroupListAdapter;

public class CustodyAssetGroupItem extends AbstractGroupListAdapter.ListGroup<CustodyAssetListItem> {

    public CustodyAssetGroupItem(final String header, final String noContentMessage) {
        super(header, noContentMessage);
    }

    @Override
    protected CustodyAssetListItem getLoaderListItem() {
        // Returns the same static instance on every call.
        return CustodyAssetListItem.LOADER_ITEM;
    }

    @Override
    protected CustodyAssetListItem getNoContentListItem(final String noContentMessage) {
        return CustodyAssetListItem.createNoContentItem(noContentMessage);
    }

    @Override
    protected CustodyAssetListItem getHeaderDividerListItem(final String header) {
        return CustodyAssetListItem.createDividerItem(header);
    }
}
