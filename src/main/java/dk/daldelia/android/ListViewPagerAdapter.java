package dk.daldelia.android;

import android.widget.BaseAdapter;

/**
 * Adapter of a paged list: its rows are loaded page by page.
 */
public abstract class ListViewPagerAdapter extends BaseAdapter {

    /**
     * Number of loaded items that are paged, which may be fewer than the rows.
     */
    public abstract int getPagerCount();

    /**
     * Whether more pages can still be loaded.
     */
    public abstract boolean isLoadmore();
}
