/*
 * Binds the generic list group to TradeOrderAdapterListItem by supplying its header, loader and
 * no-content rows. The base ListGroup constructor calls these three factories, so they must not
 * rely on fields of this class; the loader is always the shared LOADER_ITEM.
 */
package dk.daldelia.android.investment.trade;

import dk.daldelia.android.investment.ui.AbstractGroupListAdapter;

public class TradeOrderAdapterGroup extends AbstractGroupListAdapter.ListGroup<TradeOrderAdapter.TradeOrderAdapterListItem> {
    public TradeOrderAdapterGroup(String dividerHeader, String emptyLabel){
        super(dividerHeader, emptyLabel);
    }

    @Override
    protected TradeOrderAdapter.TradeOrderAdapterListItem getLoaderListItem() {
        return TradeOrderAdapter.TradeOrderAdapterListItem.LOADER_ITEM;
    }

    @Override
    protected TradeOrderAdapter.TradeOrderAdapterListItem getNoContentListItem(String emptyLabel) {
        return TradeOrderAdapter.TradeOrderAdapterListItem.createNoContentItem(emptyLabel);
    }

    @Override
    protected TradeOrderAdapter.TradeOrderAdapterListItem getHeaderDividerListItem(String dividerHeader) {
        return TradeOrderAdapter.TradeOrderAdapterListItem.createHeaderDividerItem(dividerHeader);
    }
}
