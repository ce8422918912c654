/*
 * Gives swipe handling a row's swiped view, its action view, and a swiped event.
 */
package dk.daldelia.android.investment.favorites;

import android.view.View;

public interface SwipeItemViewHolder {
    View getSwipeView();

    View getActionView();

    void onItemSwiped();
}
