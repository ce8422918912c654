/*
 * Holds one serializable entry of a category tree for recategorization, linking up to a parent and
 * down to a list of subcategories. The inherited type, id, text and icon fields are assigned only
 * in the constructor, as is the final recurringExpense flag. Parent, subCategories and the
 * selected subcategory name stay mutable afterwards.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.recategorization;

import dk.daldelia.android.accounttransaction.model.Icon;
import dk.daldelia.android.accounttransaction.spendingoverview.AbstractSpendingOverviewItemViewModel;

import java.io.Serializable;
import java.util.ArrayList;

public class SpendingOverviewRecategorizationItemViewModel extends AbstractSpendingOverviewItemViewModel implements Serializable {
    private String selectedSubCategoryName;
    private final boolean recurringExpense;

    /**
     * Null until setSubCategories is called. The setter stores the given list itself, so later
     * changes to that list show here.
     */
    private ArrayList<SpendingOverviewRecategorizationItemViewModel> subCategories;

    /**
     * A parent and its subcategories point at each other. Java serialization writes each object
     * once and restores that cycle, so serializing one item carries the linked tree with it.
     */
    private SpendingOverviewRecategorizationItemViewModel parent;

    /**
     * A plain entry with id -1, no parent, no icon and the recurring flag off.
     */
    public SpendingOverviewRecategorizationItemViewModel(int type, String text) {
        this(type, -1, null, text, null, false);
    }

    /**
     * A top-level entry: the same as the full constructor with a null parent.
     */
    public SpendingOverviewRecategorizationItemViewModel(int type, int id, String text, Icon icon, boolean recurringExpense) {
        this(type, id, null, text, icon, recurringExpense);
    }

    public SpendingOverviewRecategorizationItemViewModel(int type, int id, SpendingOverviewRecategorizationItemViewModel parent, String text, Icon icon, boolean recurringExpense) {
        this.type = type;
        this.id = id;
        this.parent = parent;
        this.icon = icon;
        this.text = text;
        this.recurringExpense = recurringExpense;
    }

    public ArrayList<SpendingOverviewRecategorizationItemViewModel> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(ArrayList<SpendingOverviewRecategorizationItemViewModel> SpendingOverviewRecategorizationItemViewModels) {
        subCategories = SpendingOverviewRecategorizationItemViewModels;
    }

    public SpendingOverviewRecategorizationItemViewModel getParent() {
        return parent;
    }

    public void setParent(SpendingOverviewRecategorizationItemViewModel parent) {
        this.parent = parent;
    }

    public boolean getRecurringExpense() {
        return recurringExpense;
    }

    /**
     * Null until it is set; nothing here keeps it in step with subCategories.
     */
    public String getSelectedSubCategoryName() {
        return selectedSubCategoryName;
    }

    public void setSelectedSubCategoryName(String selectedSubCategoryName) {
        this.selectedSubCategoryName = selectedSubCategoryName;
    }
}
