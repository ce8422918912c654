/*
 * Immutable item for a list row with four text slots, a start and an end on a top and a bottom
 * line, each paired with an optional description, plus the domain object the row stands for. The
 * long constructor takes each slot followed by its description. The short constructor sets only
 * the texts and leaves all four descriptions null. The domain object must be Serializable.
 */
package dk.daldelia.android.ui;

import java.io.Serializable;

public class ListItemModel<T extends Serializable> {


        public final CharSequence startTop;
        public final CharSequence endTop;
        public final CharSequence startBottom;
        public final CharSequence endBottom;
        public final CharSequence startTopDescription;
        public final CharSequence endTopDescription;
        public final CharSequence startBottomDescription;
        public final CharSequence endBottomDescription;
        public final T domainModel;

        /**
         * The arguments alternate text and description for each slot, in a different order from
         * the fields; all are CharSequence, so two swapped arguments still compile.
         */
        public ListItemModel(CharSequence startTop, CharSequence startTopDescription, CharSequence endTop, CharSequence endTopDescription, CharSequence startBottom, CharSequence startBottomDescription, CharSequence endBottom, CharSequence endBottomDescription, T domainModel) {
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

        public ListItemModel(CharSequence startTop, CharSequence endTop, CharSequence startBottom, CharSequence endBottom, T domainModel) {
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
}
