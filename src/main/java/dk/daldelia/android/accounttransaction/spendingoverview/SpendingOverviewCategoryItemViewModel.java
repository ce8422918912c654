/*
 * Holds one row of the category list: type, id, text and icon set on the inherited fields, plus a
 * formatted amount and a barometer. Rows form a tree, where a child points to its parent row and a
 * parent holds its child rows in subCategories. nonModifiedSubCategories keeps the model
 * SubCategory array next to the built rows. Serializable so rows can be stored in a Bundle or
 * Intent.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import dk.daldelia.android.accounttransaction.model.Barometer;
import dk.daldelia.android.accounttransaction.model.Icon;
import dk.daldelia.android.accounttransaction.model.SubCategory;

import java.io.Serializable;
import java.util.ArrayList;

public class SpendingOverviewCategoryItemViewModel extends AbstractSpendingOverviewItemViewModel implements Serializable
{
    private SpendingOverviewCategoryItemViewModel parent;
    /**
     * Stays null until setSubCategories is called.
     */
    private ArrayList<SpendingOverviewCategoryItemViewModel> subCategories;
    /**
     * Stays null until setNonModifiedSubCategories is called.
     */
    private SubCategory[] nonModifiedSubCategories;
    private String amount;
    private Barometer barometer;

    /**
     * Leaves parent null, as for a top-level category row.
     */
    public SpendingOverviewCategoryItemViewModel(final int type, final int id, final String text, final Icon icon, final String amount, final Barometer barometer)
    {
        this.type = type;
        this.id = id;
        this.icon = icon;
        this.text = text;
        this.amount = amount;
        this.barometer = barometer;
    }

    /**
     * Same as the other constructor but links the row to its parent row.
     */
    public SpendingOverviewCategoryItemViewModel(final int type, final int id, final SpendingOverviewCategoryItemViewModel parent, final String text, final Icon icon, final String amount, final Barometer barometer)
    {
        this.type = type;
        this.id = id;
        this.parent = parent;
        this.icon = icon;
        this.text = text;
        this.amount = amount;
        this.barometer = barometer;
    }

    public String getAmount()
    {
        return amount;
    }

    public ArrayList<SpendingOverviewCategoryItemViewModel> getSubCategories()
    {
        return subCategories;
    }

    public void setSubCategories(final ArrayList<SpendingOverviewCategoryItemViewModel> subCategories)
    {
        this.subCategories = subCategories;
    }

    public Barometer getBarometer()
    {
        return barometer;
    }

    public SpendingOverviewCategoryItemViewModel getParent()
    {
        return parent;
    }

    public void setParent(final SpendingOverviewCategoryItemViewModel parent)
    {
        this.parent = parent;
    }

    public SubCategory[] getNonModifiedSubCategories()
    {
        return nonModifiedSubCategories;
    }

    public void setNonModifiedSubCategories(final SubCategory[] nonModifiedSubCategories)
    {
        this.nonModifiedSubCategories = nonModifiedSubCategories;
    }
}
