/*
 * Renders the rows of a grouped list that mixes trade orders and custody transactions. Each row is
 * a TradeOrderAdapterListItem whose type selects its payload: order and custody-transaction rows
 * carry their model object, while divider, loader and no-content rows carry only a label. The base
 * adapter draws the three label-only types itself and passes types 3 and 4 to getDataView.
 * getDataView inflates one shared row layout and fills its action, name, value, amount and date
 * fields from whichever payload the item holds, with both row kinds formatting dates through
 * getFormattedDate.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.DateFormatHelper;
import dk.daldelia.android.investment.model.CustodyTransaction;
import dk.daldelia.android.investment.model.OrderType;
import dk.daldelia.android.investment.model.TradeOrderListItem;
import dk.daldelia.android.investment.model.TradeType;
import dk.daldelia.android.investment.ui.AbstractGroupListAdapter;

import java.text.DateFormat;
import java.util.Date;

/**
 * Adapter for listing trade orders
 */
public class TradeOrderAdapter extends AbstractGroupListAdapter<TradeOrderAdapter.TradeOrderAdapterListItem, TradeOrderAdapterGroup> {

    /**
     * Wraps either a custody transaction or a trade order so both can sit in one list; every
     * public constructor and factory goes through the private constructor and fills one payload or
     * the label, leaving the rest null.
     */
    public static class TradeOrderAdapterListItem extends AbstractGroupListAdapter.ListItem {
        private final CustodyTransaction custodyTransaction;
        private final TradeOrderListItem tradeOrderListItem;
        /**
         * Types 3 and 4 follow the base types 0 to 2, so with getSubViewTypeCount returning 2 the
         * adapter reports 5 view types and every type value stays below that count, as ListView
         * requires.
         */
        public static final int TYPE_CUSTODY_TRANSACTION = 4;
        public static final int TYPE_ORDER = 3;
        /**
         * One loader row shared by every group; it carries no payload and no label.
         */
        public static final TradeOrderAdapterListItem LOADER_ITEM = new TradeOrderAdapterListItem(null, null, null, TYPE_LOADER);

        public TradeOrderAdapterListItem(CustodyTransaction custodyTransaction){
            this(custodyTransaction,null, null, TYPE_CUSTODY_TRANSACTION);
        }

        public TradeOrderAdapterListItem(TradeOrderListItem tradeOrderListItem){
            this(null, tradeOrderListItem, null, TYPE_ORDER);
        }

        public static TradeOrderAdapterListItem createNoContentItem(String textContent){
            return new TradeOrderAdapterListItem(null, null, textContent, TYPE_NO_CONTENT);
        }

        public static TradeOrderAdapterListItem createHeaderDividerItem(String textContent){
            return new TradeOrderAdapterListItem(null, null, textContent, TYPE_DIVIDER);
        }

        private TradeOrderAdapterListItem(CustodyTransaction custodyTransaction, TradeOrderListItem tradeOrderListItem, String label, int type){
            super(label, type);
            this.custodyTransaction = custodyTransaction;
            this.tradeOrderListItem = tradeOrderListItem;
        }

        public TradeOrderListItem getTradeOrderListItem() {
            return tradeOrderListItem;
        }

        public CustodyTransaction getCustodyTransaction() {
            return custodyTransaction;
        }
    }

    /**
     * Counts the order and custody-transaction row types; the base adds its three fixed types to
     * this.
     */
    protected int getSubViewTypeCount() {
        return 2;
    }

    @Override
    protected View getDataView(int position, View convertView, ViewGroup parent) {
        TradeOrderAdapterListItem item = getItem(position);
        // Both data types use the same row layout, so a recycled view only needs its fields
        // rewritten, not re-inflated.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate(R.layout.custody_movement_list_item, parent, false);
        }
        int type = item.getType();
        // Types 0 to 2 never reach here, since the base getView draws them itself.
        switch(type){
            case TradeOrderAdapterListItem.TYPE_ORDER:
                mapOrderView(item.getTradeOrderListItem(), convertView);
                break;
            case TradeOrderAdapterListItem.TYPE_CUSTODY_TRANSACTION:
                mapCustodyTransactionView(item.getCustodyTransaction(), convertView);
                break;
        }
        return convertView;
    }

    /**
     * Fields are written on each call, blanks included, because the row view may be recycled and
     * would otherwise keep the previous row's text.
     */
    private void mapCustodyTransactionView(CustodyTransaction item, View convertView){
        Context ctx = convertView.getContext();
        TextView view = (TextView)convertView.findViewById(R.id.custody_movement_list_item_action);
        if (view!=null) {
            // Buy and sell get their translated labels; any other transaction type gets the
            // emptyString resource.
            switch (item.getTransactionType()) {
                case SELL:
                    view.setText(ctx.getString(R.string.investment_trade_sell));
                    break;
                case BUY:
                    view.setText(ctx.getString(R.string.investment_trade_buy));
                    break;
                default:
                    view.setText(ctx.getString(R.string.emptyString));
            }
        }
        view = ViewHolder.getTextView(convertView,R.id.custody_movement_List_item_name);
        if (view != null) {
            view.setText(item.getSecurityName());
        }
        view = (TextView) ViewHolder.get(convertView, R.id.custody_movement_List_item_value);
        if (view != null) {
            if (item.getTransactionPrice()!=null) {
                view.setText(item.getTransactionPrice().getLocalizedValueWithCurrency());
            }
            else {
                view.setText("");
            }
        }
        view = (TextView) ViewHolder.get(convertView, R.id.custody_movement_List_item_amount);
        if (view != null) {
            // For OTHER transactions the amount field shows the transaction's own type text
            // instead of a stock price.
            if (CustodyTransaction.TransactionType.OTHER.equals(item.getTransactionType())) {
                view.setText(item.getTransactionTypeText());
            }
            else if (item.getStockPrice()!=null) {
                view.setText(item.getStockPrice().getLocalizedValueWithCurrency());
            }
            else {
                view.setText("");
            }
        }
        view = (TextView) ViewHolder.get(convertView, R.id.custody_movement_List_item_date);
        if (view != null) {
            view.setText(getFormattedDate(item.getTransactionDate().getTimestamp()));
        }
    }

    /**
     * Uses the helper's format when it returns one, and otherwise falls back to the
     * configuration's formatDate.
     */
    private String getFormattedDate(Date date) {
        DateFormat df = DateFormatHelper.getDateFormat();
        if (df!=null) {
            return df.format(date);
        }
        return MobilebankConfiguration.getInstance().formatDate(date);
    }

    /**
     * Fills the same row fields as mapCustodyTransactionView, but from an order's trade type,
     * security, order amount and expiration.
     */
    private void mapOrderView(TradeOrderListItem item, View convertView) {
        Context ctx = convertView.getContext();
        TradeType type = item.getTradeType();

        TextView view = (TextView) convertView.findViewById(R.id.custody_movement_list_item_action);
        switch (type) {
            case SELL:
                view.setText(ctx.getString(R.string.investment_trade_sell));
                break;
            case BUY:
                view.setText(ctx.getString(R.string.investment_trade_buy));
                break;
            default:
                view.setText("");
        }
        view = ViewHolder.getTextView(convertView, R.id.custody_movement_List_item_name);
        if (view != null) {
            view.setText(item.getSecurity().getName());
        }
        view = (TextView) ViewHolder.get(convertView, R.id.custody_movement_List_item_value);
        if (view != null) {
            // The price is hidden for ORDER orders not yet completed and whenever no localized
            // price exists; an open ORDER with a price still shows blank, while the same order
            // once completed shows its price.
            if ((OrderType.ORDER.equals(item.getOrderType())&&!item.isCompleted()) || (item.getOrderAmount().getPrice() == null) ||
                    (item.getOrderAmount().getPrice().getLocalizedValueWithCurrency() == null)) {
                view.setText("");
            }
            else {
                view.setText(item.getOrderAmount().getPrice().getLocalizedValueWithCurrency());
            }
        }
        view = (TextView) ViewHolder.get(convertView, R.id.custody_movement_List_item_amount);
        if (view != null) {
            // An amount takes precedence over a quantity: the field reads as the investment_amount
            // label, a colon and the amount, or else the number label and the quantity, and is
            // blank when neither has localized text.
            if ((item.getOrderAmount().getAmount() != null)&&(item.getOrderAmount().getAmount().getLocalizedValueWithCurrency()!=null)) {
                view.setText(ctx.getString(R.string.investment_amount) + ": " +
                        item.getOrderAmount().getAmount().getLocalizedValueWithCurrency());
            }
            else if ((item.getOrderAmount().getQuantity() != null)&&(item.getOrderAmount().getQuantity().getLocalizedQuantity()!=null)) {
                view.setText(ctx.getString(R.string.investment_number_label) + ": " +
                        item.getOrderAmount().getQuantity().getLocalizedQuantity());
            }
            else {
                view.setText("");        
            }
        }
        view = (TextView) ViewHolder.get(convertView, R.id.custody_movement_List_item_date);
        if (view != null) {
            // Orders without an expiration get a blank date field.
            if (item.getExpiration() != null) {
                String textValue = getFormattedDate(item.getExpiration().getTimestamp());
                view.setText(ctx.getString(R.string.investment_expires) + ": " + textValue);
            } else {
                view.setText("");
            }
        }
    }

}
