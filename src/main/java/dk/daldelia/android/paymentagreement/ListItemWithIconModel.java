/*
 * Immutable row model for a list item with an optional icon, four text slots (start or end, top or
 * bottom), a matching description for each slot, and the domain object that the row stands for.
 * The first two constructors differ only in the icon and leave every description null. The third
 * sets all descriptions but no icon.
 */
package dk.daldelia.android.paymentagreement;

import java.io.Serializable;

public class ListItemWithIconModel<T extends Serializable> {

    /**
     * Holds 0 when the row was built with either constructor that takes no icon.
     */
    public final int iconResId;

    public final CharSequence startTop;
    public final CharSequence endTop;

    public final CharSequence startBottom;
    public final CharSequence endBottom;

    public final CharSequence startTopDescription;
    public final CharSequence endTopDescription;

    public final CharSequence startBottomDescription;
    public final CharSequence endBottomDescription;

    /**
     * The type bound requires this object to be Serializable.
     */
    public final T domainModel;

    public ListItemWithIconModel(CharSequence startTop, CharSequence endTop, CharSequence startBottom,
            CharSequence endBottom, T domainModel) {
        this.iconResId = 0;
        this.startTop = startTop;
        this.endTop = endTop;
        this.startBottom = startBottom;
        this.endBottom = endBottom;
        this.domainModel = domainModel;
        this.startTopDescription = null;
        this.endTopDescription = null;
        this.startBottomDescription = null;
        this.endBottomDescription = null;
    }

    public ListItemWithIconModel(int icon, CharSequence startTop, CharSequence endTop, CharSequence startBottom,
            CharSequence endBottom, T domainModel) {
        this.iconResId = icon;
        this.startTop = startTop;
        this.endTop = endTop;
        this.startBottom = startBottom;
        this.endBottom = endBottom;
        this.domainModel = domainModel;
        this.startTopDescription = null;
        this.endTopDescription = null;
        this.startBottomDescription = null;
        this.endBottomDescription = null;
    }

    /**
     * Each text argument is followed directly by its description, so the argument order differs
     * from the other constructors: for example, endTop is the third argument here but the second
     * in the first constructor.
     */
    public ListItemWithIconModel(CharSequence startTop, CharSequence startTopDescription,
                                 CharSequence endTop, CharSequence endTopDescription,
                                 CharSequence startBottom, CharSequence startBottomDescription,
                                 CharSequence endBottom, CharSequence endBottomDescription,
                                 T domainModel) {
        this.iconResId = 0;
        this.startTop = startTop;
        this.startTopDescription = startTopDescription;
        this.endTop = endTop;
        this.endTopDescription = endTopDescription;
        this.startBottom = startBottom;
        this.startBottomDescription = startBottomDescription;
        this.endBottom = endBottom;
        this.endBottomDescription = endBottomDescription;
        this.domainModel = domainModel;
    }
}
