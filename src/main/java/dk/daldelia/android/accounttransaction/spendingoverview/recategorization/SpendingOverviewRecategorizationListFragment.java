/*
 * Shows the spending categories fetched through SpendingOverviewService so the user can pick a new
 * sub category for one transaction, and sends that choice back to the service. The fetched
 * categories become a flat list of view models made of header, category and sub category rows. A
 * category whose getSubCategories() is null is expanded and its sub category rows follow it in the
 * list, while a collapsed category keeps its children in that field. The fragment and its inner
 * CategoryAdapter share the same list object, the selectedItem field and the host Callback, which
 * hears of each selection and each successful update.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.recategorization;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.ReCategorizationCategory;
import dk.daldelia.android.accounttransaction.model.ReCategorizationResponse;
import dk.daldelia.android.accounttransaction.model.ReCategorizationSubCategory;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.accounttransaction.spendingoverview.barometer.SpendingOverviewCircle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SpendingOverviewRecategorizationListFragment extends AbstractTaskFragment {

    /**
     * The activity class name prefix keeps these keys apart from other keys in the same argument
     * or state bundle.
     */
    private static final String DATA_TRANSACTION_ENTITYKEY = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_ENTITYKEY";
    private static final String DATA_TRANSACTION_TEXT = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_TEXT";
    private static final String DATA_TRANSACTION_CATEGORY_NAME = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_CATEGORY_NAME";
    private static final String DATA_TRANSACTION_SUBCATEGORY_NAME = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_TRANSACTION_SUBCATEGORY_NAME";

    private static final String DATA_CATEGORY_ITEM_LIST = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_CATEGORY_ITEM_LIST";
    private static final String DATA_CURRENT_SUBCATEGORY_ID = SpendingOverviewRecategorizationListActivity.class.getName() + "DATA_CURRENT_SUBCATEGORY_ID";

    /**
     * These values are used both as the type stored in each item view model and as the
     * RecyclerView view type, so onCreateViewHolder and onBindViewHolder branch on the same
     * numbers.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CATEGORY = 1;
    private static final int VIEW_TYPE_SUBCATEGORY = 2;

    private RecyclerView recyclerView;

    /**
     * The highlighted sub category row. It is set when loading finds the transaction's current sub
     * category, after a restore, or by a tap, and updateTransactionSubCategory reads it.
     */
    private SpendingOverviewRecategorizationItemViewModel selectedItem;

    private static final String COLOR_SUBCATEGORY_NOT_SELECTED = "#E5E5E5";

    /**
     * Id of the sub category the transaction had when the list was loaded, found by category and
     * sub category name, or -1 when no pair matches.
     */
    private int currentTransactionSubCategoryId;

    /**
     * Flat list backing the adapter. refreshView hands this same object to the adapter, so expand
     * and collapse edits made by the adapter change this list, and onSaveInstanceState saves it.
     */
    private ArrayList<SpendingOverviewRecategorizationItemViewModel> categories;

    private Callback listener;

    /**
     * The host activity must implement this, since onAttach casts the activity to it.
     */
    interface Callback {
        void onSubCategorySelected(int subCategoryId, int currentTransactionSubCategoryId);

        void onSubCategoryUpdated(SpendingOverviewRecategorizationItemViewModel subCategory);

        void enableAllMenuItems(boolean enable);
    }

    /**
     * Stores only the transaction's entity key, its text and its current category and sub category
     * names. The names are later matched against the fetched labels to find the current sub
     * category.
     */
    public static AbstractTaskFragment newInstance(HashMap transactionEntityKey, String transactionText, String transactionCategoryName, String transactionSubCategoryName) {
        AbstractTaskFragment fragment = new SpendingOverviewRecategorizationListFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(DATA_TRANSACTION_ENTITYKEY, transactionEntityKey);
        arguments.putSerializable(DATA_TRANSACTION_TEXT, transactionText);
        arguments.putSerializable(DATA_TRANSACTION_CATEGORY_NAME, transactionCategoryName);
        arguments.putSerializable(DATA_TRANSACTION_SUBCATEGORY_NAME, transactionSubCategoryName);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the activity does not implement Callback.
        this.listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.spending_overview_changecategory_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The inflated layout must contain a RecyclerView with the id android.R.id.list.
        recyclerView = getView().findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // On a first creation the adapter starts with an empty list because the categories arrive
        // asynchronously. loadCategoriesAndRefreshView later swaps the filled list in.
        if (savedInstanceState == null) {
            categories = new ArrayList<>();

            recyclerView.setAdapter(new CategoryAdapter(categories));

            loadCategoriesAndRefreshView();
        } else {
            // After a restore, currentTransactionSubCategoryId is read from the saved state and
            // selectedItem is looked up again in the restored list.
            categories = (ArrayList) savedInstanceState.getSerializable(DATA_CATEGORY_ITEM_LIST);
            currentTransactionSubCategoryId = savedInstanceState.getInt(DATA_CURRENT_SUBCATEGORY_ID);

            recyclerView.setAdapter(new CategoryAdapter(categories));

            // refreshView runs before selectedItem is looked up again, so it scrolls only if this
            // instance still holds a selectedItem.
            refreshView(categories);

            selectedItem = findSelectedSubCategory(categories);
        }

        // Tells the host again which sub category is selected. This happens only when a sub
        // category is selected.
        if(this.selectedItem != null) {
            // Passes the selected id together with the transaction's original id.
            listener.onSubCategorySelected(this.selectedItem.getId(), currentTransactionSubCategoryId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The whole flat list is saved, including the children held by collapsed categories and
        // the selected flags, so the item view models must be Serializable.
        outState.putSerializable(DATA_CATEGORY_ITEM_LIST, categories);
        outState.putInt(DATA_CURRENT_SUBCATEGORY_ID, currentTransactionSubCategoryId);
    }

    /**
     * Searches both the visible sub category rows and the stored children of collapsed categories.
     * It returns the first selected one in list order, or null when nothing is selected.
     */
    private SpendingOverviewRecategorizationItemViewModel findSelectedSubCategory(List<SpendingOverviewRecategorizationItemViewModel> list) {
        for (SpendingOverviewRecategorizationItemViewModel item : list) {
            if (item.getType() == VIEW_TYPE_SUBCATEGORY && item.isSelected()) {
                return item;
            }
            if (item.getType() == VIEW_TYPE_CATEGORY && item.getSubCategories() != null) {
                for (SpendingOverviewRecategorizationItemViewModel subItem : item.getSubCategories()) {
                    if (subItem.isSelected()) {
                        return subItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends the id of selectedItem's parent category and its own id for this transaction, so
     * selectedItem must be non-null here. It returns at once while a request is running, so a
     * second save cannot start another. Menu items stay disabled until the response listener's
     * done() re-enables them.
     */
    protected void updateTransactionSubCategory() {
        if (this.isRunning()) {
            return;
        }

        listener.enableAllMenuItems(false);

        showMenuProgressIndicator(R.id.action_save_recategorization);
        running();

        // This local variable shadows the listener field, so the callbacks below reach the host
        // through the qualified outer this.
        AbstractResponseListener listener = new AbstractResponseListener<ReCategorizationResponse>(this) {

            @Override
            public void success(ReCategorizationResponse recategorizationResponse) {

                // The toast joins the transaction text, a success label and the new sub category's
                // name, with spaces between them.
                DefaultToast.showLongToast(getTransactionText() + " " + getString(R.string.spendingoverview_recategorization_success_label) + " " + selectedItem.getText());

                SpendingOverviewRecategorizationListFragment.this.listener.onSubCategoryUpdated(selectedItem);
            }

            @Override
            public void done() {
                stopped();
                hideMenuProgressIndicator();
                SpendingOverviewRecategorizationListFragment.this.listener.enableAllMenuItems(true);
            }
        };

        SpendingOverviewService.updateTransactionSubCategory(listener, getTransactionEntityKey(), selectedItem.getParent().getId(), selectedItem.getId());
    }

    /**
     * Like updateTransactionSubCategory, this does nothing while another request runs. A null
     * array leaves the current list unchanged, and done() hides the progress indicator in either
     * case.
     */
    private void loadCategoriesAndRefreshView() {
        if (this.isRunning()) {
            return;
        }

        showProgressIndicator();
        running();

        SpendingOverviewService.getReCategorizationCategories(new AbstractResponseListener<ReCategorizationCategory[]>(this) {

            @Override
            public void success(ReCategorizationCategory[] categories) {
                if (categories != null) {
                    // getCategoryItemList also sets currentTransactionSubCategoryId and, when
                    // there is a match, selectedItem, before refreshView scrolls to the selected
                    // parent.
                    SpendingOverviewRecategorizationListFragment.this.categories = getCategoryItemList(Arrays.asList(categories));

                    refreshView(SpendingOverviewRecategorizationListFragment.this.categories);
                }

            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        });
    }

    /**
     * Reuses the existing adapter and replaces its whole list rather than notifying single rows.
     */
    private void refreshView(ArrayList<SpendingOverviewRecategorizationItemViewModel> list) {
        CategoryAdapter adapter = ((CategoryAdapter) recyclerView.getAdapter());
        adapter.list = list;
        adapter.notifyDataSetChanged();

        if (this.selectedItem != null) {
            // Scrolls to the parent category row of the selection. Because that parent is
            // expanded, its sub category rows follow right after it.
            recyclerView.getLayoutManager().scrollToPosition(adapter.list.indexOf(this.selectedItem.getParent()));
        }
    }


    /**
     * Returns the id of the sub category labelled subCategoryName inside a category labelled
     * categoryName, or -1. The break leaves only the inner loop, so if two categories share the
     * label, the last match wins. Example: "Food" and "Groceries", where Groceries has id 12, give
     * 12, while a sub category name found nowhere gives -1.
     */
    private int getSubCategoryIdByNames(List<ReCategorizationCategory> categoryList, String categoryName, String subCategoryName) {
        int subCategoryId = -1;

        for (ReCategorizationCategory category : categoryList) {
            if (category.getLabel().equals(categoryName)) {

                for (ReCategorizationSubCategory subcategory : category.getSubcategories()) {
                    if (subcategory.getLabel().equals(subCategoryName)) {
                        subCategoryId = subcategory.getId();
                        break;
                    }
                }
            }
        }

        return subCategoryId;
    }

    /**
     * Builds the flat list. Each category becomes a category row, and each of its sub categories
     * becomes a row with that category row as parent. A sub category whose id equals
     * currentTransactionSubCategoryId is marked selected together with its category. The category
     * whose id matches selectedItem's parent gets its rows inline and is therefore expanded, and
     * every other category stores its rows and starts collapsed. Headers are added last.
     */
    private ArrayList<SpendingOverviewRecategorizationItemViewModel> getCategoryItemList(List<ReCategorizationCategory> categoryList) {
        ArrayList<SpendingOverviewRecategorizationItemViewModel> list = new ArrayList<>();

        currentTransactionSubCategoryId = getSubCategoryIdByNames(categoryList, getTransactionCategoryName(), getTransactionSubCategoryName());

        for (ReCategorizationCategory category : categoryList) {
            SpendingOverviewRecategorizationItemViewModel categoryItem = new SpendingOverviewRecategorizationItemViewModel(VIEW_TYPE_CATEGORY, category.getId(), category.getLabel(), category.getIcon(), category.isRecurringExpenses());
            ArrayList<SpendingOverviewRecategorizationItemViewModel> subCategories = new ArrayList<>();

            for (ReCategorizationSubCategory subCategory : category.getSubcategories()) {
                // Sub category rows take the parent category's icon, and their recurring flag is
                // false.
                SpendingOverviewRecategorizationItemViewModel subCategoryItem = new SpendingOverviewRecategorizationItemViewModel(VIEW_TYPE_SUBCATEGORY, subCategory.getId(), categoryItem, subCategory.getLabel(), category.getIcon(), false);

                if (subCategory.getId() == currentTransactionSubCategoryId) {
                    // This name appears as the category row's subtitle, and onBindViewHolder then
                    // draws the category name in bold.
                    categoryItem.setSelectedSubCategoryName(subCategory.getLabel());

                    categoryItem.setSelected(true);
                    subCategoryItem.setSelected(true);
                    selectedItem = subCategoryItem;
                }

                subCategories.add(subCategoryItem);
            }

            list.add(categoryItem);

            // Leaving the child list null marks the category as expanded, which is what
            // onBindViewHolder and the category onClick test for.
            if (this.selectedItem != null && this.selectedItem.getParent().getId() == categoryItem.getId()) {
                list.addAll(subCategories);
            } else {
                categoryItem.setSubCategories(subCategories);
            }

        }

        addHeadersToList(list);

        return list;
    }

    /**
     * Inserts a recurring expenses header before the first recurring category row and a variable
     * expenses header before the first non-recurring one. Each flag stays true until its header is
     * inserted. Inserting at i moves the category to i+1, which the loop visits next, and because
     * the flag is false by then, no second header is added. Each header's index is kept for the
     * rotation below.
     */
    private void addHeadersToList(List<SpendingOverviewRecategorizationItemViewModel> list) {
        boolean addedVariableExpensesHeader = true;
        boolean addedRecurringExpensesHeader = true;

        int indexRecurringItem = -1;
        int indexVariableItem = -1;

        for (int i = 0; i < list.size(); i++) {
            SpendingOverviewRecategorizationItemViewModel categoryItem = list.get(i);

            if (categoryItem.getType() == VIEW_TYPE_CATEGORY) {

                if (categoryItem.getRecurringExpense() && addedRecurringExpensesHeader) {
                    addedRecurringExpensesHeader = false;
                    list.add(i, new SpendingOverviewRecategorizationItemViewModel(VIEW_TYPE_HEADER, getString(R.string.spendingoverview_recurringExpenses_label)));
                    indexRecurringItem = i;
                }

                if (!categoryItem.getRecurringExpense() && addedVariableExpensesHeader) {
                    addedVariableExpensesHeader = false;
                    list.add(i, new SpendingOverviewRecategorizationItemViewModel(VIEW_TYPE_HEADER, getString(R.string.spendingoverview_variableExpenses_label)));
                    indexVariableItem = i;
                }
            }
        }

        // Move the section holding the selected sub category to the top of the list
        if (this.selectedItem != null) {
            if (this.selectedItem.getParent().getRecurringExpense() && indexRecurringItem > 0) {
                // Rotating by size minus the header index moves that header to position 0 and
                // keeps the order, wrapping the earlier rows to the end. Example: with 10 rows and
                // the header at 4, rotating by 6 puts rows 4 to 9 first and rows 0 to 3 after
                // them. A header already at 0 needs no rotation, hence the greater-than-0 check.
                Collections.rotate(list,list.size() - indexRecurringItem);
            } else if (!this.selectedItem.getParent().getRecurringExpense() && indexVariableItem > 0) {
                Collections.rotate(list,list.size()-indexVariableItem);
            }
        }
    }

    /**
     * These read back the values stored by newInstance.
     */
    private String getTransactionCategoryName() {return getArguments().getString(DATA_TRANSACTION_CATEGORY_NAME);}
    private String getTransactionSubCategoryName() {return getArguments().getString(DATA_TRANSACTION_SUBCATEGORY_NAME);}
    private String getTransactionText() {return getArguments().getString(DATA_TRANSACTION_TEXT);}
    private HashMap getTransactionEntityKey() {return (HashMap) getArguments().getSerializable(DATA_TRANSACTION_ENTITYKEY);}

    /**
     * Holds a reference to the fragment's list, not a copy, and mutates it when categories expand
     * or collapse.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<SpendingOverviewRecategorizationItemViewModel> list;

        public CategoryAdapter(List<SpendingOverviewRecategorizationItemViewModel> list) {
            this.list = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than the three constants yields null.
            switch (viewType) {
                case VIEW_TYPE_HEADER: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spending_overview_changecategory_item_header, parent, false);
                    return new ViewHolderHeader(view);
                }
                case VIEW_TYPE_CATEGORY: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spending_overview_changecategory_item_category, parent, false);
                    return new ViewHolderCategory(view);
                }
                case VIEW_TYPE_SUBCATEGORY: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spending_overview_changecategory_item_subcategory, parent, false);
                    return new ViewHolderSubCategory(view);
                }
                default: {
                    return null;
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SpendingOverviewRecategorizationItemViewModel categoryItem = list.get(position);
            int viewType = categoryItem.getType();

            switch (viewType) {
                case VIEW_TYPE_HEADER: {
                    ViewHolderHeader header = (ViewHolderHeader) viewHolder;
                    header.header.setText(categoryItem.getText());

                    break;
                }
                case VIEW_TYPE_CATEGORY: {
                    ViewHolderCategory holder = (ViewHolderCategory) viewHolder;
                    holder.category.setText(categoryItem.getText());

                    // The icon name is looked up as a drawable in the app package, and
                    // getIdentifier returns 0 when no such drawable exists. The icon colour is
                    // prefixed with # to form a colour string.
                    int iconResource = getActivity().getResources().getIdentifier(categoryItem.getIcon().getName(), "drawable", getActivity().getPackageName());
                    // A new circle view is added on every bind, after the children added by an
                    // earlier bind of a recycled holder are removed.
                    holder.circle.removeAllViews();
                    holder.circle.addView(new SpendingOverviewCircle(getActivity(), "#" + categoryItem.getIcon().getColor(), "#FFFFFF", null, iconResource));
                    holder.circle.setVisibility(View.VISIBLE);

                    // Both branches set the typeface and the subtitle visibility, so a recycled
                    // holder does not keep the bold text or subtitle of an earlier category.
                    if (categoryItem.getSelectedSubCategoryName() == null) {
                        holder.category.setTypeface(null, Typeface.NORMAL);

                        holder.subCategory.setVisibility(View.GONE);
                    } else {
                        holder.subCategory.setText(categoryItem.getSelectedSubCategoryName());
                        holder.category.setTypeface(null, Typeface.BOLD);
                        holder.subCategory.setVisibility(View.VISIBLE);
                    }

                    // A null child list means the category is expanded, so the arrow shows the
                    // collapse icon.
                    if (categoryItem.getSubCategories() == null) {
                        holder.arrowIcon.setImageResource(R.drawable.ic_navigation_collapse);
                    } else {
                        holder.arrowIcon.setImageResource(R.drawable.ic_navigation_expand);
                    }
                    break;

                }
                case VIEW_TYPE_SUBCATEGORY: {
                    ViewHolderSubCategory holder = (ViewHolderSubCategory) viewHolder;
                    holder.subCategory.setText(categoryItem.getText());

                    // Selected rows use the category's colour, and all other rows use the fixed
                    // COLOR_SUBCATEGORY_NOT_SELECTED.
                    if (categoryItem.isSelected()) {
                        holder.subCategory.setTypeface(null, Typeface.BOLD);
                        holder.circle.initialize("#" + categoryItem.getIcon().getColor(), Color.WHITE);
                    } else {
                        holder.subCategory.setTypeface(null, Typeface.NORMAL);
                        holder.circle.initialize(COLOR_SUBCATEGORY_NOT_SELECTED, Color.WHITE);
                    }
                    break;
                }

            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 while no list is set.
            if (this.list == null) {
                return 0;
            }

            return list.size();
        }

        @Override
        public int getItemViewType(int position) {
            return list.get(position).getType();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolderHeader extends RecyclerView.ViewHolder {
            public TextView header;

            public ViewHolderHeader(View view) {
                super(view);

                header = view.findViewById(R.id.itemHeader);
            }
        }

        public class ViewHolderCategory extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView category;
            public TextView subCategory;
            public FrameLayout circle;
            public ImageView arrowIcon;

            public ViewHolderCategory(View view) {
                super(view);
                view.setOnClickListener(this);

                circle = view.findViewById(R.id.spending_circleViewIcon);
                category = view.findViewById(R.id.itemHeader);
                subCategory = view.findViewById(R.id.itemSubHeader);
                arrowIcon = view.findViewById(R.id.spendingOverviewArrow);
            }

            /**
             * Moves the category's stored children into the list right after it, in order, then
             * clears the stored list to mark the category expanded. Example: a category at index 3
             * with 4 children puts them at 4 to 7 and reports 4 inserted rows starting at 4. The
             * category row is then scrolled to the top of the view.
             */
            public void categoryExpand(SpendingOverviewRecategorizationItemViewModel categoryItem, List<SpendingOverviewRecategorizationItemViewModel> list) {
                int index = list.indexOf(categoryItem);

                int numberOfChildren = 0;
                int positionOffset = 1;

                for (SpendingOverviewRecategorizationItemViewModel itemViewModel : categoryItem.getSubCategories()) {
                    // Parent links are set again here because updateTransactionSubCategory reads
                    // the selected row's getParent().
                    itemViewModel.setParent(categoryItem);

                    list.add(index + positionOffset, itemViewModel);

                    positionOffset++;
                    numberOfChildren++;
                }

                categoryItem.setSubCategories(null);

                if (arrowIcon != null) {
                    arrowIcon.setImageResource(R.drawable.ic_navigation_collapse);
                }

                notifyItemChanged(index);
                notifyItemRangeInserted(index + 1, numberOfChildren);

                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(index, 0);
            }

            /**
             * Removes the sub category rows directly after the category until it reaches a row of
             * another type or the end of the list. It stores them in a new child list, which marks
             * the category collapsed. positionOffset stays 1, because each removal shifts the next
             * row into that spot. Example: a category at 3 followed by three sub category rows and
             * then a category loses rows 4 to 6, and 3 removed rows starting at 4 are reported.
             */
            private void categoryCollapse(SpendingOverviewRecategorizationItemViewModel categoryItem, List<SpendingOverviewRecategorizationItemViewModel> list) {
                categoryItem.setSubCategories(new ArrayList<>());

                int index = list.indexOf(categoryItem);

                int numberOfChildren = 0;

                int positionOffset = 1;

                while (list.size() > index + positionOffset && list.get(index + positionOffset).getType() == VIEW_TYPE_SUBCATEGORY) {
                    SpendingOverviewRecategorizationItemViewModel subCategoryItem = list.remove(index + positionOffset);

                    categoryItem.getSubCategories().add(subCategoryItem);
                    numberOfChildren++;
                }

                if (arrowIcon != null) {
                    arrowIcon.setImageResource(R.drawable.ic_navigation_expand);
                }

                notifyItemChanged(index);
                notifyItemRangeRemoved(index + positionOffset, numberOfChildren);
            }

            /**
             * Collects the expanded categories first and collapses them in a second loop, because
             * categoryCollapse removes rows from the list that a for-each loop over it would be
             * walking.
             */
            private void categoryCollapseAll(List<SpendingOverviewRecategorizationItemViewModel> list) {
                ArrayList<SpendingOverviewRecategorizationItemViewModel> itemList = new ArrayList<>();

                for (SpendingOverviewRecategorizationItemViewModel itemViewModel : list) {
                    if (itemViewModel.getType() == VIEW_TYPE_CATEGORY && itemViewModel.getSubCategories() == null) {
                        itemList.add(itemViewModel);
                    }
                }

                for (SpendingOverviewRecategorizationItemViewModel itemViewModel : itemList) {
                    categoryCollapse(itemViewModel, list);
                }
            }

            /**
             * Tapping an expanded category collapses it. Tapping a collapsed one first collapses
             * every expanded category and then expands it, so taps leave at most one category
             * open. categoryExpand looks up the index again after those collapses have removed
             * rows.
             */
            @Override
            public void onClick(View view) {
                try {
                    // The position comes from the layout manager, and an index outside the list is
                    // caught and logged.
                    SpendingOverviewRecategorizationItemViewModel item = list.get(recyclerView.getLayoutManager().getPosition(view));

                    if (item.getSubCategories() == null) {
                        categoryCollapse(item, list);
                    } else {
                        categoryCollapseAll(list);
                        categoryExpand(item, list);
                    }
                } catch (IndexOutOfBoundsException e) {
                    Log.e("TAG", "Unable to find category in current list", e);
                }

            }
        }

        public class ViewHolderSubCategory extends RecyclerView.ViewHolder implements View.OnClickListener {
            public SpendingOverviewCircle circle;
            public TextView subCategory;

            public ViewHolderSubCategory(View view) {
                super(view);
                view.setOnClickListener(this);

                circle = view.findViewById(R.id.spendingOverviewCircle);
                subCategory = view.findViewById(R.id.itemSubcategory);
            }

            /**
             * Clears the selected flag on each item whose id equals the previous selection's id. A
             * visible row is redrawn, while a stored child of a collapsed category is not on
             * screen and gets no notify. The tapped row is then marked and redrawn. With no
             * previous selection, only the new row changes.
             */
            private void selectSubCategory(SpendingOverviewRecategorizationItemViewModel categoryItem, List<SpendingOverviewRecategorizationItemViewModel> list) {
                if (selectedItem != null) {
                    for (SpendingOverviewRecategorizationItemViewModel item : list) {
                        switch (item.getType()) {
                            case VIEW_TYPE_CATEGORY:
                                List<SpendingOverviewRecategorizationItemViewModel> categoryList = item.getSubCategories();
                                if (categoryList != null) {
                                    for (SpendingOverviewRecategorizationItemViewModel subItem : categoryList) {
                                        if (subItem.getId() == selectedItem.getId()) {
                                            subItem.setSelected(false);
                                        }
                                    }
                                }
                                break;
                            case VIEW_TYPE_SUBCATEGORY:
                                if (item.getId() == selectedItem.getId()) {
                                    item.setSelected(false);
                                    notifyItemChanged(list.indexOf(item));
                                }
                                break;
                        }
                    }
                }

                selectedItem = categoryItem;
                selectedItem.setSelected(true);
                notifyItemChanged(list.indexOf(categoryItem));

            }

            @Override
            public void onClick(View view) {
                try {
                    SpendingOverviewRecategorizationItemViewModel item = list.get(recyclerView.getLayoutManager().getPosition(view));
                    selectSubCategory(item, list);

                    // This runs after selectSubCategory, so selectedItem is already the tapped
                    // row.
                    listener.onSubCategorySelected(selectedItem.getId(), currentTransactionSubCategoryId);

                } catch (IndexOutOfBoundsException e) {
                    Log.e("TAG", "Unable to find category in current list", e);
                }
            }
        }
    }

}
