package dk.daldelia.android.ui.dragdrop;

import android.graphics.Rect;
import android.view.View;

/**
 * A view that can receive dragged objects through the {@link DragController}.
 * <p/> T is the type of object it accepts. Coordinates are raw screen coordinates; the offsets are
 * the touch point's position inside the dragged view.
 */
public interface DropTarget<T> {

	/**
	 * Its visibility and size, together with getLocationOnScreen, decide whether the finger is
	 * over this target.
	 */
	View getView();

	int getTop();

	int getLeft();

	void getLocationOnScreen(int[] loc);

	void getHitRect(Rect outRect);

	/**
	 * Whether the object of the source may be dropped here.
	 */
	boolean acceptDrop(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView);

	/**
	 * Called when the finger moves onto this target from another target or from none.
	 */
	void onDragEnter(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView);

	/**
	 * Called on each further move while the finger stays over this target.
	 */
	void onDragOver(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView);

	/**
	 * Also called on release or cancel while over it, always before drop.
	 */
	void onDragExit(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView);

	/**
	 * The object was released over this target.
	 * @return true when the drop was handled
	 */
	boolean drop(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView);

	/**
	 * Handles an accepted drop of an object of type T.
	 */
	boolean onDrop(DragSource<T> source, int x, int y, int xOffset, int yOffset, DragView dragView);

	/**
	 * Where the object would land if dropped now; null when the target does not say.
	 */
	Rect estimateDropLocation(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView, Rect recycle);
}
