/*
 * A row in a grouped custody-asset list. It is either an asset row of TYPE_CUSTODY_ASSET holding a
 * CustodyAsset, or a loader, divider or no-content row that carries only text and one of the types
 * defined in AbstractGroupListAdapter.ListItem.
 */
package dk.daldelia.android.investment.custody;

import dk.daldelia.android.investment.model.CustodyAsset;
import dk.daldelia.android.investment.ui.AbstractGroupListAdapter;

public class CustodyAssetListItem extends AbstractGroupListAdapter.ListItem {

    /**
     * The type for rows that carry an asset. The loader, divider and no-content types come from
     * the base class.
     */
    public static final int TYPE_CUSTODY_ASSET = 3;
    /**
     * A single shared instance with no text and no asset, used by every group that shows a loader.
     */
    public static final CustodyAssetListItem LOADER_ITEM = new CustodyAssetListItem(null, TYPE_LOADER);

    /**
     * Null for loader, divider and no-content rows.
     */
    private final CustodyAsset custodyAsset;

    public CustodyAssetListItem(final String name, final int type) {
        this(name, type, null);
    }

    public CustodyAssetListItem(final String name, final int type, final CustodyAsset custodyAsset) {
        super(name, type);
        this.custodyAsset = custodyAsset;
    }

    public CustodyAssetListItem(final CustodyAsset custodyAsset) {
        // Asset rows have no name, and their content comes from the CustodyAsset.
        this(null, TYPE_CUSTODY_ASSET, custodyAsset);
    }

    public static CustodyAssetListItem createDividerItem(final String text) {
        return new CustodyAssetListItem(text, TYPE_DIVIDER);
    }

    public static CustodyAssetListItem createNoContentItem(final String message) {
        return new CustodyAssetListItem(message, TYPE_NO_CONTENT);
    }

    public CustodyAsset getCustodyAsset() {
        return custodyAsset;
    }
}
