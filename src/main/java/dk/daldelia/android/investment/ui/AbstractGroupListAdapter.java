/*
 * Flattens a set of named groups into one ListView adapter, each group showing a header divider,
 * then a loader or a no-content row, then its data items. Groups are kept in insertion order in a
 * LinkedHashMap, and getCount, getItem and getView rebuild the flat list by concatenating the
 * groups' items on each call. Callers register a group with addGroup, then drive it with loading,
 * setData or addData, and done; each of these calls notifyDataSetChanged when it finds a group to
 * change. Item types 0 to 2 are drawn here, and higher types go to the subclass through
 * getDataView.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class described how to make an GroupedList adapter.
 * Override:
 *  - getSubViewTypeCount() for how many other list type than the default to be included
 *  - getDataView(position, convertView, parent) for how to map an item and view
 *  - class ListItem{} for error, loader and custom types
 *  Consider also to add custom setData methods to override super methods to add more.
 */
public abstract class AbstractGroupListAdapter<LI extends AbstractGroupListAdapter.ListItem, LG extends AbstractGroupListAdapter.ListGroup<LI>> extends BaseAdapter {

    /**
     * Group id to group, in the order groups were added; that order is the order on screen.
     */
    private Map<String, LG> tradeOrderGroups = null;
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Base row whose type selects both the view type and whether the row is clickable; 0 to 2 are
     * reserved for divider, loader and no-content rows, so subclasses number their own types from
     * 3.
     */
    public static class ListItem {
        private final String label;
        private final int type;
        public static final int TYPE_DIVIDER = 0;
        public static final int TYPE_LOADER = 1;
        public static final int TYPE_NO_CONTENT = 2;
        public static final ListItem LOADER_ITEM = new ListItem(null, TYPE_LOADER);

        public ListItem(String label){
            this(label, TYPE_DIVIDER);
        }

        public ListItem(String label, int type){
            this.label = label;
            this.type = type;
        }

        public static ListItem createNoContentItem(String noContentText){
            return new ListItem(noContentText, TYPE_NO_CONTENT);
        }

        public String getLabel() {
            return label;
        }

        public int getType() {
            return type;
        }
    }


    public AbstractGroupListAdapter(){
        tradeOrderGroups = new LinkedHashMap<String,LG>();
    }

    /**
     * A null id or group is ignored; adding an id already present replaces that group but keeps
     * its original position, as LinkedHashMap does.
     */
    public void addGroup(String groupId, LG tradeOrderGroup){
        if ((groupId!=null)&&(tradeOrderGroup!=null)) {
            tradeOrderGroups.put(groupId, tradeOrderGroup);
            notifyDataSetChanged();
        }
    }

    /**
     * An unknown group id is ignored, without a redraw; setData below follows the same rule.
     */
    public void addData(String groupId, List<LI> data){
        ListGroup<LI> tradeOrderGroup = tradeOrderGroups.get(groupId);
        if (tradeOrderGroup!=null) {
            tradeOrderGroup.addData(data);
            notifyDataSetChanged();
        }
    }

    public void setData(String groupId, List<LI> data){
        ListGroup<LI> tradeOrderGroup = tradeOrderGroups.get(groupId);
        if (tradeOrderGroup!=null) {
            tradeOrderGroup.setData(data);
            notifyDataSetChanged();
        }
    }

    public boolean isLoading(String groupId) {
        if (tradeOrderGroups.get(groupId).isLoading()) {
            return true;
        }
        return false;
    }

    /**
     * True while any group is still loading.
     */
    public boolean isLoading() {
        for (LG list:tradeOrderGroups.values()) {
            if (list.isLoading()) {
                return true;
            }
        }
        return false;
    }

    public void loading(String groupId){
       ListGroup<LI> tradeOrderGroup = tradeOrderGroups.get(groupId);
        if (tradeOrderGroup!=null) {
            tradeOrderGroup.loading();
            notifyDataSetChanged();
        }
    }

    /**
     * Puts every group into loading state, so each shows its loader row instead of a no-content
     * row; with no groups nothing happens.
     */
    public void loading(){
        if ((tradeOrderGroups!=null)&&(tradeOrderGroups.size()>0)) {
            for (LG list: tradeOrderGroups.values()) {
                list.loading();
            }
            notifyDataSetChanged();
        }
    }

    public void done(){
        if ((tradeOrderGroups!=null)&&(tradeOrderGroups.size()>0)) {
            for (LG list: tradeOrderGroups.values()) {
                list.done();
            }
            notifyDataSetChanged();
        }
    }

    public void done(String groupId){
        ListGroup<LI> tradeOrderGroup = tradeOrderGroups.get(groupId);
        if (tradeOrderGroup!=null) {
            tradeOrderGroup.done();
            notifyDataSetChanged();
        }
    }

    /**
     * An unknown group id counts as empty.
     */
    public boolean isEmpty(String divider){
        ListGroup<LI> tradeOrderGroup = tradeOrderGroups.get(divider);
        if (tradeOrderGroup!=null) {
            return tradeOrderGroup.isEmpty();
        }
        return true;
    }

    @Override
    public int getCount() {
        return getAllItems().size();
    }

    @Override
    public LI getItem(int position) {
        return getAllItems().get(position);
    }

    /**
     * Converts a ListView position to an adapter position by removing header views; with one
     * header, list position 3 is item 2.
     */
    public LI getSelectedItem(ListView list, int position){
        return getItem(position - list.getHeaderViewsCount());
    }

    /**
     * Builds a new list on each call; if group A holds a divider and a loader and group B holds a
     * divider and two orders, positions run A's divider 0, loader 1, B's divider 2, orders 3 and
     * 4.
     */
    private List<LI> getAllItems(){
        List<LI> allLit = new ArrayList<>();
        for (ListGroup<LI> list:tradeOrderGroups.values()) {
            allLit.addAll(list.getItems());
        }
        return allLit;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position){
        return getItem(position).getType();
    }

    @Override
    public int getViewTypeCount(){
        // The three fixed types plus the subclass's; every item type must stay below this total.
        return getSubViewTypeCount()+3;
    }

    /**
     * Define by implementation of this AbstractGroupListAdapter. The list.item.type == 0 (ListItem.TYPE_DIVIDER);
     * @return how many other types than the the default list item type
     */
    protected abstract int getSubViewTypeCount();

    /**
     * Dividers, loaders and no-content items are not selectable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position){
        // Only types above 2 are enabled, so dividers, loaders and no-content rows cannot be
        // clicked.
        return getItem(position).getType()>2;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LI item = getItem(position);
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // ListView recycles views by getItemViewType, which is the item type, so a non-null
        // convertView was made for the same kind of row.
        switch(item.getType()){
            case ListItem.TYPE_LOADER:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.loadmore_listitem, parent, false);
                }
                break;
            case ListItem.TYPE_NO_CONTENT:
                if(convertView == null) {
                    inflater = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                    convertView = inflater.inflate(R.layout.empty_item, parent, false);
                }
                convertView.setVisibility(ViewGroup.VISIBLE);
                TextView empty = ViewHolder.getTextView(convertView, android.R.id.empty);
                empty.setText(item.getLabel());
                break;
            case ListItem.TYPE_DIVIDER:
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.trade_order_divider, parent, false);
                }
                // The root of the divider layout must be a HeaderOneLine for this cast to hold.
                HeaderOneLine header = (HeaderOneLine)convertView;
                header.setTextFirst(item.getLabel());
                break;
            default:
                // Any type above 2 is drawn by the subclass, which must inflate its own view when
                // convertView is null.
                convertView = getDataView(position, convertView, parent);
                break;
        }
        return convertView;
    }

    protected abstract View getDataView(int position, View convertView, ViewGroup parent);

    /**
     * Holds one group's state: its data, a loading flag and an optional no-content row, from which
     * items, the rows actually shown, is rebuilt on every change.
     */
    public static abstract class ListGroup<T extends AbstractGroupListAdapter.ListItem>{
        private boolean loading = false;
        private List<T> items = new ArrayList<T>();
        private List<T> data = new ArrayList<T>();
        private final T dividerHeader;
        private final T loaderItem;
        private final String emptyLabel;
        private T noContent;

        /**
         * These three hooks run from the constructor before any subclass field initializer, so
         * implementations must not read subclass fields.
         */
        protected abstract T getHeaderDividerListItem(String dividerHeaderLabel);

        protected abstract T getLoaderListItem();

        protected abstract T getNoContentListItem(String emptyLabel);

        public ListGroup(String dividerHeaderLabel, String emptyLabel) {
            this.dividerHeader = getHeaderDividerListItem(dividerHeaderLabel);
            this.loaderItem = getLoaderListItem();
            this.emptyLabel = emptyLabel;
            dataChanged();
        }

        public List<T> getItems() {
            return items;
        }

        public boolean isLoading(){
            return loading;
        }

        public boolean isEmpty(){
            return data==null || data.isEmpty();
        }

        public void loading() {
            loading = true;
            dataChanged();
        }

        /**
         * The no-content row is chosen only here, from the data present at that moment.
         */
        public void done() {
            loading = false;
            if ((data==null)||(data.size()==0)) {
                noContent = getNoContentListItem(emptyLabel);
            }
            else {
                noContent = null;
            }
            dataChanged();
        }

        public void addData(List<T> orders) {
            if (orders != null) {
                data.addAll(orders);
                dataChanged();
            }
        }

        /**
         * Replaces the data with a new list holding the given items; the caller's list itself is
         * not kept.
         */
        public void setData(List<T> data){
            this.data = new ArrayList<T>();
            addData(data);
        }

        /**
         * Rebuilds items as the divider, then the loader while loading or otherwise the no-content
         * row if one is set, then all data; existing data stays listed under the loader during a
         * reload.
         */
        private void dataChanged(){
            items = new ArrayList<T>();
            items.add(dividerHeader);
            if(isLoading()){
                items.add(loaderItem);
            }else if(noContent!=null){
                items.add(noContent);
            }
            items.addAll(data);
        }
    }
}
