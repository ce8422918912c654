/*
 * A ListView subclass that adds no behaviour; its constructors pass straight through, so it can be
 * built in code or inflated from XML.
 */
package dk.daldelia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView showing the rows of a {@link ListViewPagerAdapter}.
 */
public class ListViewPager extends ListView {

    public ListViewPager(Context context) {
        super(context);
    }

    public ListViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
