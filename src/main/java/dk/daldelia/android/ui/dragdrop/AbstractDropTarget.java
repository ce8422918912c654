/*
 * Wraps a view as a drop target that accepts a drag only when the source's payload is an instance
 * of the given class and the source view is not this target's own view. When an accepted drag
 * enters, it saves the current background, lays a highlight drawable over it and widens the
 * padding by 2 on each side. On exit it puts back the saved background and the original padding.
 * An accepted drop is passed to the subclass's onDrop with the source cast to this target's type.
 * Enter and exit share mBackground, so exit depends on a matching earlier enter for the same drag.
 */
package dk.daldelia.android.ui.dragdrop;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;

import dk.daldelia.android.R;

/**
 * Base DropTarget wrapping a view. Drops are accepted when the source's info is an
 * instance of the given class; the view is highlighted while an acceptable drag is over it.
 * <p/>
 */
public abstract class AbstractDropTarget<T> implements DropTarget<T> {
	private static final String TAG = "AbstractDropTarget";
	final View dropTarget;
	final Class<T> sourceInfo;
	private Drawable mBackground;
	/**
	 * Padding is captured once at construction, so the highlight padding is computed from these
	 * original values, and exit restores them, rather than reading whatever padding the view
	 * currently has.
	 */
	final int bottom;
	final int top;
	final int right;
	final int left;

	public AbstractDropTarget(View dropTarget, Class<T> sourceInfo) {
		this.dropTarget = dropTarget;
		this.sourceInfo = sourceInfo;

		bottom = dropTarget.getPaddingBottom();
		top = dropTarget.getPaddingTop();
		right = dropTarget.getPaddingRight();
		left = dropTarget.getPaddingLeft();
	}

	@Override
	public View getView() {
		return dropTarget;
	}

	@Override
	public int getTop() {
		return dropTarget.getTop();
	}

	@Override
	public void getLocationOnScreen(int[] loc) {
		dropTarget.getLocationOnScreen(loc);
	}

	@Override
	public int getLeft() {
		return dropTarget.getLeft();
	}

	@Override
	public void getHitRect(Rect outRect) {
		dropTarget.getHitRect(outRect);
	}

	@Override
	public boolean acceptDrop(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
		Log.i("TAG", sourceInfo.getSimpleName()+":"+source.getInfo().getClass().getSimpleName());
		// A drag back onto its own view is rejected. For example, a source holding the Integer 1
		// passes a Number.class target but fails a String.class one.
		return source.getView() != getView() && sourceInfo.isInstance(source.getInfo());
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onDragExit(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
		Log.d("TAG", "onDragExit");
		// Clears the drag view's droppable flag whether or not this target accepted the drag.
		if (dragView.isDropable()) {
			dragView.setDropable(false);
		}
		// The acceptance check is run again here instead of being remembered, so the restore
		// happens only for drags that onDragEnter would also have highlighted.
		if (acceptDrop(source, x, y, xOffset, yOffset, dragView)) {
			// setBackground is available from JELLY_BEAN; earlier versions need the deprecated
			// setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				dropTarget.setBackgroundDrawable(mBackground);
			} else{
				dropTarget.setBackground(mBackground);
			}
			dropTarget.setPadding(left, top, right, bottom);
		}
	}


	@Override
	@SuppressWarnings("deprecation")
	public void onDragEnter(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
		Log.d("TAG", "onDragEnter. Accept drop: "+acceptDrop(source, x, y, xOffset, yOffset, dragView));
		int sdkVersion = Build.VERSION.SDK_INT;
		if (acceptDrop(source, x, y, xOffset, yOffset, dragView)) {
			// Saved so that onDragExit can restore it; it may be null, and in that case exit sets
			// no background.
			mBackground = dropTarget.getBackground();
			dragView.setDropable(true);
			Drawable highlight = dropTarget.getContext().getResources().getDrawable(R.drawable.drop_target_background);
			// If a background exists, the highlight is stacked on top of it in a LayerDrawable so
			// the original stays visible; if not, the highlight is used alone.
			if (mBackground != null) {
				if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
					dropTarget.setBackgroundDrawable(new LayerDrawable(new Drawable[]{mBackground, highlight}));
				} else{
					dropTarget.setBackground(new LayerDrawable(new Drawable[]{mBackground, highlight}));
				}
			} else {
				if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
					dropTarget.setBackgroundDrawable(highlight);
				} else{
					dropTarget.setBackground(highlight);
				}
			}
			// For example, padding of 8 on every side becomes 10 while the view is highlighted and
			// returns to 8 on exit.
			dropTarget.setPadding(left + 2, top + 2, right + 2, bottom + 2);
		}
	}

	@Override
	public void onDragOver(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean drop(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
		if (acceptDrop(source, x, y, xOffset, yOffset, dragView)) {
			// The unchecked cast is backed by the isInstance check on the payload in acceptDrop.
			return onDrop((DragSource<T>) source, x, y, xOffset, yOffset, dragView);
		}
		return true;
	}


	@Override
	public Rect estimateDropLocation(DragSource<?> source, int x, int y, int xOffset, int yOffset, DragView dragView, Rect recycle) {
		return null;
	}


}
