/*
 * Shows spending categories as an expandable list in which category rows and the subcategory rows
 * of an expanded category share one flat list. setCategories turns the Category array into view
 * models, and each category model holds its own subcategory models while it is collapsed.
 * Expanding a category moves those models into the flat list right after it and marks it expanded
 * by setting its subcategory list to null; collapsing moves them back. A category click first
 * collapses every expanded category, so once the user has clicked, at most one category is open.
 * Clicks are reported to the host activity through Callback. A scroll listener records whether the
 * list is moving, and subcategory barometers animate only while it is still.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.Category;
import dk.daldelia.android.accounttransaction.model.SubCategory;
import dk.daldelia.android.accounttransaction.spendingoverview.barometer.SpendingOverviewBarometer;
import dk.daldelia.android.accounttransaction.spendingoverview.barometer.SpendingOverviewCircle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * SpendingOverview view containing list of category and subcategories.
 */
public class SpendingOverviewListFragment extends AbstractTaskFragment {

    /**
     * Row kinds serve both as the RecyclerView view type and as the way to tell parent rows from
     * child rows in the flat list. Collapsing depends on subcategory rows coming directly after
     * their category.
     */
    private static final int VIEW_TYPE_CATEGORY = 1;
    private static final int VIEW_TYPE_SUBCATEGORY = 2;

    private RecyclerView mRecyclerView;
    private SpendingRecyclerAdapter mAdapter;
    /**
     * The host activity, cast in onAttach. A host that does not implement Callback fails there
     * with a ClassCastException.
     */
    private Callback mListener;
    /**
     * True while the user drags the list or it settles after a fling. onBindViewHolder reads it to
     * decide whether a subcategory barometer animates.
     */
    private boolean isScrolling;

    public static SpendingOverviewListFragment newInstance() {
        return new SpendingOverviewListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.spending_overview_list_fragment, container, false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (Callback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The wiring is done here because it finds the RecyclerView through getView(), which is
        // only available after onCreateView has returned its view.
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.spending_overview_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter and its list are kept when this fragment instance gets a new view, so a list
        // that is already built is attached again rather than rebuilt.
        if (mAdapter == null) {
            mAdapter = new SpendingRecyclerAdapter();
        }
        mRecyclerView.setAdapter(mAdapter);
        
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState){
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging and settling both count as scrolling; only the idle state clears the
                // flag.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    isScrolling = true;
                } else {
                    isScrolling = false;
                }
            }

        });
    }

    /**
     * Set category to be shown in view
     * 
     * @param categories categories to be shown
     */
    public void setCategories(Category[] categories) {
        // Categories that arrive before onActivityCreated has created the adapter are dropped, not
        // queued.
        if (mAdapter == null) {
            return;
        }
        mAdapter.setCategories(categories);
        // The layout must contain a TextView with android.R.id.empty. It shows the empty label
        // whenever the converted list has no rows, for example when an empty array is passed.
        TextView empty = (TextView) this.getView().findViewById(android.R.id.empty);
        if (mAdapter.getItemCount() == 0) {
            empty.setText(R.string.spendingoverview_empty_label);
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    /**
     * Convert category item to an item view model.
     *
     * @param categories categories to convert
     * @return {@code ArrayList<{@link SpendingOverviewCategoryItemViewModel>}
     */
    private ArrayList<SpendingOverviewCategoryItemViewModel> convertToItemViewModel(Category[] categories) {
        // The returned list holds only category rows, and each one keeps its subcategory rows, so
        // the list starts fully collapsed. Every subcategory model gets its category model as
        // parent. The category also keeps the raw SubCategory array, which is what a subcategory
        // click hands to the host.
        ArrayList<SpendingOverviewCategoryItemViewModel> vmCategories = new ArrayList<SpendingOverviewCategoryItemViewModel>();
        for (Category category : categories) {
            SpendingOverviewCategoryItemViewModel ivm = new SpendingOverviewCategoryItemViewModel(
                    VIEW_TYPE_CATEGORY, 
                    category.getCategoryId(),
                    category.getLabel(), category.getIcon(), 
                    category.getAmount().getLocalizedValue(),
                    category.getBarometer());
            
            ArrayList<SpendingOverviewCategoryItemViewModel> vmSubCategories = new ArrayList<SpendingOverviewCategoryItemViewModel>();
            for ( SubCategory subCategory : category.getSubCategories() ) {
                vmSubCategories.add(
                        new SpendingOverviewCategoryItemViewModel(
                                VIEW_TYPE_SUBCATEGORY, 
                                subCategory.getCategoryId(), 
                                ivm, 
                                subCategory.getLabel(),
                                subCategory.getIcon(), 
                                subCategory.getAmount().getLocalizedValue(),
                                subCategory.getBarometer()));
            }
            // A non-null subcategory list marks the category as collapsed; categoryExpand sets it
            // to null.
            ivm.setSubCategories(vmSubCategories);
            ivm.setNonModifiedSubCategories(category.getSubCategories());
            vmCategories.add(ivm);
        }
        return vmCategories;
    }

    /**
     * Set the visibility of the list container.
     *
     * @param visibility visibility
     */
    public void showListFragment(int visibility) {
        // Does nothing when the container lookup returns null, for example when there is no view
        // yet.
        View hideView = findViewById(R.id.spending_overview_list_container);
        if (hideView != null) {
            hideView.setVisibility(visibility);
        }
    }

    /**
     * Callback interface implemented by the hosting activity.
     */
    public interface Callback {
        /**
         * Notify the host activity that a category has been selected. 
         * 
         * @param index of the selected category.
         */
        void onCategorySelected(int index);

        /**
         * Notify the host activity that a subcategory has been selected.
         * 
         * @param subCategories subcategories of the parent category
         * @param selectedItem index of the selected subcategory
         */
        void onSubCategorySelected(SubCategory[] subCategories, int selectedItem);
    }

    /**
     * Adapter providing Category and Subcategory views.
     */
    private class SpendingRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holder for category rows. Its click handler expands and collapses categories by editing
         * the adapter's flat list in place.
         */
        public class ViewHolderCategory extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView imageView;
            private SpendingOverviewCircle circle;
            private TextView categoryNameView;
	        private TextView amountView;
	        private SpendingOverviewBarometer barometer;
	        
            public ViewHolderCategory(View v) {
                super(v);
                v.setOnClickListener(this);
                imageView = (ImageView) v.findViewById(R.id.spendingOverviewArrow);
                circle = (SpendingOverviewCircle) v.findViewById(R.id.spendingOverviewCircle);
                barometer = (SpendingOverviewBarometer) v.findViewById(R.id.spendingOverviewBarometer);
	            categoryNameView = (TextView) v.findViewById(R.id.spendingOverviewCategoryName);
	            amountView = (TextView) v.findViewById(R.id.spendingOverViewCategoryAmount);
            }
            
            public ImageView getImageView() {
                return imageView;
            }

            public SpendingOverviewCircle getCircle() {
                return circle;
            }
            
            public SpendingOverviewBarometer getBarometer() {
                return barometer;
            }
            
            public TextView getCategoryNameView() {
                return categoryNameView;
            }

            public TextView getAmountView() {
                return amountView;
            }
            
            public void onClick(View v) {
                try {
                    RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
                    int position = layoutManager.getPosition(v);
                    // The layout manager gives the adapter position of the clicked view, and that
                    // position indexes the flat list.
                    SpendingOverviewCategoryItemViewModel item = list.get(position);
                    // an expanded category holds no pending subcategories: collapse it, otherwise expand it alone
                    if (item.getSubCategories() == null) {
                        categoryCollapse(item, list);
                    } else {
                        // Collapsing comes before expanding because removing rows shifts
                        // positions, so categoryExpand looks up the index again. Example: A at 0
                        // is expanded with children at 1 and 2, and B is at 3. Clicking B removes
                        // rows 1 and 2, and B is then expanded at index 1.
                        categoryCollapseAll(list);
                        categoryExpand(item, list);
                    }
                    // After the change, the only expanded category is the clicked one, or none.
                    // Only category rows sit above the clicked one, so this index equals its
                    // position among the categories; in the example B is reported as 1.
                    mListener.onCategorySelected(list.indexOf(item));
                } catch (IndexOutOfBoundsException e) {
                    Log.e(SpendingOverviewListFragment.class.getSimpleName(),
                            "Unable to find category in current list", e);
                }

            }
					
            /**
             * Inserts the stored children directly after the parent, in their stored order, then
             * nulls the parent's list to mark it expanded.
             */
            private void categoryExpand(SpendingOverviewCategoryItemViewModel item, List<SpendingOverviewCategoryItemViewModel> list) {
                int parentPosition = list.indexOf(item);
                int insertPosition = parentPosition + 1;
                for (SpendingOverviewCategoryItemViewModel child : item.getSubCategories()) {
                    child.setParent(item);
                    list.add(insertPosition++, child);
                }
                item.setSubCategories(null);
                if (getImageView() != null) {
                    getImageView().setImageResource(R.drawable.ic_navigation_collapse);
                }
                notifyItemChanged(parentPosition);
                // insertPosition - parentPosition - 1 is the number of children inserted. A parent
                // at 2 with three children ends with insertPosition 6, so rows 3 to 5 are
                // reported. The parent is then scrolled to the top.
                notifyItemRangeInserted(parentPosition + 1, insertPosition - parentPosition - 1);
                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(parentPosition, 0);
            }
					
            private void categoryCollapse(SpendingOverviewCategoryItemViewModel item, List<SpendingOverviewCategoryItemViewModel> list) {
                // A fresh list is filled with the subcategory rows that directly follow the
                // parent. Each one is removed at position+1, so the next child slides into that
                // slot. The loop stops at the end of the list or at the next category row.
                // Example: parent at 1, children at 2 and 3, category at 4 gives count 2 and
                // reports rows 2 to 3 removed.
                item.setSubCategories(new ArrayList<SpendingOverviewCategoryItemViewModel>());
                int position = list.indexOf(item);
                int count = 0;
                while (list.size() > position+1 && list.get(position+1).getType() == VIEW_TYPE_SUBCATEGORY) {
                    item.getSubCategories().add(list.remove(position + 1));
                    count++;
                }
                if ( getImageView() != null) {
                    getImageView().setImageResource(R.drawable.ic_navigation_expand);
                }
                // Rebinding the parent row makes onBindViewHolder redraw its arrow from the
                // subcategory state just set.
                notifyItemChanged(position);
                notifyItemRangeRemoved(position + 1, count);
            }
            
            private void categoryCollapseAll(List<SpendingOverviewCategoryItemViewModel> list) {
                // Expanded parents are gathered first and collapsed in a second loop.
                // categoryCollapse removes rows from the ArrayList, and doing that inside the
                // for-each would throw ConcurrentModificationException.
                List<SpendingOverviewCategoryItemViewModel> expandedParents = new ArrayList<SpendingOverviewCategoryItemViewModel>();
                for (SpendingOverviewCategoryItemViewModel parent : list) {
                    if (parent.getType() != VIEW_TYPE_CATEGORY) {
                        continue;
                    }
                    if (parent.getSubCategories() != null) {
                        continue;
                    }
                    expandedParents.add(parent);
                }
                for (SpendingOverviewCategoryItemViewModel parent : expandedParents) {
                    categoryCollapse(parent, list);
                }
            }
        }
        
        /**
         * Holder for subcategory rows; a click reports the row's place within its parent's
         * original subcategories.
         */
        public class ViewHolderSubCategory extends RecyclerView.ViewHolder implements View.OnClickListener {
            private SpendingOverviewCircle circle;
            private SpendingOverviewBarometer barometer;
            private TextView subCategoryNameView;
            private TextView amountView;
            
            public ViewHolderSubCategory(View v) {
                super(v);
                v.setOnClickListener(this);
                circle = (SpendingOverviewCircle) v.findViewById(R.id.spendingOverviewCircle);
                barometer =(SpendingOverviewBarometer) v.findViewById(R.id.spendingOverviewBarometer);
                subCategoryNameView = (TextView) v.findViewById(R.id.spendingOverviewSubCategoryName);
                amountView = (TextView) v.findViewById(R.id.spendingOverViewSubCategoryAmount);
            }

            public SpendingOverviewCircle getCircle() {
                return circle;
            }

            public SpendingOverviewBarometer getBarometer() {
                return barometer;
            }
            
            public TextView getCategoryNameView() {
                return subCategoryNameView;
            }

            public TextView getAmountView() {
                return amountView;
            }

            public void onClick(View v) {
                RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
                int position = layoutManager.getPosition(v);
                SpendingOverviewCategoryItemViewModel parent = list.get(position).getParent();
                int parentPosition = list.indexOf(list.get(position).getParent());
                // The index is the row's offset below its parent: parent at 4 and clicked row at 6
                // give 6-4-1 = 1. This matches the original SubCategory array because conversion,
                // expansion and collapse all keep its order.
                mListener.onSubCategorySelected(parent.getNonModifiedSubCategories(), position-parentPosition-1);
            }
        }
        
        /**
         * Flat list of the rows shown: every category plus the children of an expanded one. It is
         * null until setCategories runs, and getItemCount treats null as empty.
         */
        private ArrayList<SpendingOverviewCategoryItemViewModel> list;

        /**
         * Set the data to be presented in the adapter.
         * 
         * @param categories
         *            data to be presented
         */
        private void setCategories(Category[] categories) {
            // The whole list is replaced, so every category comes back collapsed.
            this.list = convertToItemViewModel(categories);
            this.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            // convertToItemViewModel only produces the two row kinds handled here; any other type
            // gets no holder.
            switch ( viewType ) {
            case VIEW_TYPE_CATEGORY:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.spending_overview_category_item, parent, false);
                return new ViewHolderCategory(v);
            case VIEW_TYPE_SUBCATEGORY:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.spending_overview_subcategory_item, parent, false);
                return new ViewHolderSubCategory(v);
            default:
                return null;
            }
            
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SpendingOverviewCategoryItemViewModel item = list.get(position);
            switch ( item.getType() ) {
            case VIEW_TYPE_CATEGORY:
            	
            	ViewHolderCategory categoryHolder = (ViewHolderCategory) holder;
                
                categoryHolder.getCategoryNameView().setText(item.getText());
                categoryHolder.getAmountView().setText(item.getAmount());
                
                int percentage = item.getBarometer().getPercentage();
                
                // The icon is found by name among the app's drawables; getIdentifier returns 0
                // when no drawable has that name.
                int resid = getResources().getIdentifier(item.getIcon().getName(), "drawable", getActivity().getPackageName());
	            
            	// A '#' is put in front of the stored color string before it reaches the circle
            	// and the barometer.
            	categoryHolder.getCircle().initialize("#" + item.getBarometer().getColor(), resid);

            	SpendingOverviewBarometer barometer = categoryHolder.getBarometer();
                barometer.setColor("#" + item.getBarometer().getColor());
            	
            	// An expanded category (null subcategory list) shows the collapse arrow with no
            	// description. A collapsed one shows the expand arrow and a content description.
            	if (item.getSubCategories() == null ) {
            		categoryHolder.getImageView().setImageResource(R.drawable.ic_navigation_collapse);
                    categoryHolder.getImageView().setContentDescription(null);
                } else {
                	categoryHolder.getImageView().setImageResource(R.drawable.ic_navigation_expand);
                    categoryHolder.getImageView().setContentDescription(getString(R.string.spendingoverview_category_contentDescription));
                }
                
            	// Category barometers always get their width directly and never animate.
            	barometer.setBarometerWidth( percentage);
            	
            	break;
            	
            case VIEW_TYPE_SUBCATEGORY:
            	
            	ViewHolderSubCategory subCategoryHolder = (ViewHolderSubCategory) holder;
            	
            	subCategoryHolder.getCategoryNameView().setText(item.getText());
            	subCategoryHolder.getAmountView().setText(item.getAmount());
            	percentage = item.getBarometer().getPercentage();
            	
            	
            	String barometerColor = "#" + item.getBarometer().getColor();
            	// Subcategory circles get Color.WHITE in the argument where category rows pass an
            	// icon resource id.
            	subCategoryHolder.getCircle().initialize(barometerColor, Color.WHITE);
	            	
	            	
	            	
            	
            	
            		barometer = subCategoryHolder.getBarometer();
            		barometer.setColor(barometerColor);
            		
            	// Rows bound while the list is dragging or settling get their final width at once.
            	// Only rows bound while the list is idle animate.
            	if (!isScrolling) {
            		barometer.startAnimation(percentage);
            	} else {
            		barometer.setBarometerWidth(percentage);
            	}
            	
            	
            	break;
            }
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }
        
        @Override
        public int getItemViewType(int position) {
            // The type comes from the view model, so it matches a case in onCreateViewHolder.
            return list.get(position).getType();
        }

        public ArrayList<SpendingOverviewCategoryItemViewModel> getList() {
            return list;
        }
        
    }
}
