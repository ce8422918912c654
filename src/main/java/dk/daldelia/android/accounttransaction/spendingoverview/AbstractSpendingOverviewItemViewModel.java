package dk.daldelia.android.accounttransaction.spendingoverview;

import dk.daldelia.android.accounttransaction.model.Icon;

import java.io.Serializable;

/**
 * A row of the spending lists: its view type, id, text, icon and whether it is selected.
 */
public abstract class AbstractSpendingOverviewItemViewModel implements Serializable {
    /**
     * Only selected has a public setter; the other fields are set by subclasses.
     */
    protected int type;
    protected int id;
    protected String text;
    protected Icon icon;
    protected boolean selected;

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Icon getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
