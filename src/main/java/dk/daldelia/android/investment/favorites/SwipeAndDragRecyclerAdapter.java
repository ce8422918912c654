/*
 * Receives a row move from a source position to a target position.
 */
package dk.daldelia.android.investment.favorites;

public interface SwipeAndDragRecyclerAdapter {
    void onItemMoved(int sourcePosition, int targetPosition);
}
