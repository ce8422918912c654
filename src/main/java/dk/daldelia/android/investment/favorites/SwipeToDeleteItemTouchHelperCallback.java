/*
 * Lets list items be dragged up or down to reorder them and swiped sideways, using
 * ItemTouchHelper. Moves go to the adapter given through setSwipeAndDragRecyclerAdapter, and
 * swipes go to the view holder when it is a SwipeItemViewHolder. While a swipe is in progress it
 * slides and fades the holder's swipe view and fades its action view in, instead of the default
 * drawing. Swiping can be turned off at runtime with setSwipeEnabled.
 */
package dk.daldelia.android.investment.favorites;

import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeToDeleteItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback
{
	/**
	 * Receives move events. It stays null until the setter is called, and until then onMove
	 * refuses every move.
	 */
	private SwipeAndDragRecyclerAdapter mSwipeAndDragRecyclerAdapter;
	/**
	 * Checked together with the superclass setting, so turning it off stops swipes without
	 * changing the swipe directions.
	 */
	boolean mSwipeEnabled = true;
         
    public SwipeToDeleteItemTouchHelperCallback()
    {
        // Drag directions are UP and DOWN, and swipe directions are START and END.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    public void setSwipeAndDragRecyclerAdapter(SwipeAndDragRecyclerAdapter swipeAndDragRecyclerAdapter)
    {
        this.mSwipeAndDragRecyclerAdapter = swipeAndDragRecyclerAdapter;
    }
         
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
    	Log.d("SimpleCallback", "onMove");
        if (mSwipeAndDragRecyclerAdapter != null) {
        	// Returning true tells ItemTouchHelper that the move was accepted.
        	mSwipeAndDragRecyclerAdapter.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        	return true;
        } else {
        	return false;
        }
    }
          
    @Override
    public boolean isItemViewSwipeEnabled() {
    	return mSwipeEnabled && super.isItemViewSwipeEnabled();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir)
    {
        Log.d("SimpleCallback", String.format("onSwiped swipeDir: %s", swipeDir));
        // Other holder types are ignored here, and this callback never tells the adapter about the
        // removal.
        if (viewHolder instanceof SwipeItemViewHolder) {
        	Log.d("SimpleCallback", String.format("onSwiped swipeview GONE"));
        	SwipeItemViewHolder swipeItemViewHolder = (SwipeItemViewHolder) viewHolder;
        	swipeItemViewHolder.onItemSwiped();
        }
    }
       
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) 
    {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && 
        		viewHolder instanceof SwipeItemViewHolder) { 
        	SwipeItemViewHolder swipeItemViewHolder = (SwipeItemViewHolder) viewHolder;
        	View swipeView = swipeItemViewHolder.getSwipeView();
        	View actionView = swipeItemViewHolder.getActionView();
            Log.d("SimpleCallback", String.format("onChildDraw dx: %s, swipeView.getWidth: %s", dX, swipeView.getWidth()));
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1.0f - Math.abs(dX) / (float) swipeView.getWidth();
            // Opacity falls linearly with swipe distance. For example, dX = -150 on a 600 px wide
            // view gives alpha 0.75, and the action view gets 0.25.
            swipeView.setAlpha(alpha);
            // Only the swipe view is moved, so the action view stays in place and shows through as
            // the swipe view fades.
            swipeView.setTranslationX(dX); 
            
            actionView.setAlpha(1.0f - alpha);
        } else {
            // Dragging and swipes on other holder types use the default translation.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive); 
        }
    }


	public void setSwipeEnabled(boolean swipeEnabled) {
		this.mSwipeEnabled = swipeEnabled;
	}    
}
