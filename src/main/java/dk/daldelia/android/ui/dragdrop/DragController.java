package dk.daldelia.android.ui.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a drag inside a {@link RelativeDraglayerLayout}: the drag layer passes its touch events
 * here, a {@link DragView} follows the finger, and the registered {@link DropTarget}s under it
 * are told about enter, over, exit and drop.
 */
public class DragController {
	/**
	 * The dragged view is hidden in its place while its image is dragged.
	 */
	public static final int DRAG_ACTION_MOVE = 0;

	private final Context context;
	private final List<DropTarget<?>> dropTargets = new ArrayList<>();
	/**
	 * Shared scratch buffer for screen positions; every use fills it before reading.
	 */
	private final int[] location = new int[2];
	private RelativeDraglayerLayout dragLayer;

	/**
	 * Raw screen point of the last ACTION_DOWN seen by the layer. startDrag anchors the drag image
	 * there, so it must follow such a down.
	 */
	private float motionDownX;
	private float motionDownY;
	private DragSource<?> dragSource;
	private int dragAction;
	private DragView dragView;
	private DropTarget<?> lastTarget;
	private int xOffset;
	private int yOffset;

	public DragController(Context context) {
		this.context = context;
	}

	public void addDropTarget(DropTarget<?> target) {
		dropTargets.add(target);
	}

	void setDragLayer(RelativeDraglayerLayout dragLayer) {
		this.dragLayer = dragLayer;
	}

	/**
	 * Starts dragging the source's view from the point last touched down in the drag layer.
	 * @param flags no flags are defined; pass 0
	 */
	public void startDrag(DragSource<?> source, int dragAction, int flags) {
		// Without a drag layer, or when the source refuses, nothing changes and no drag starts.
		if (dragLayer == null || !source.allowDrag()) {
			return;
		}
		final View view = source.getView();
		// At least 1x1, as Bitmap.createBitmap rejects a zero size, which a view not yet laid out
		// would have.
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		view.getLocationOnScreen(location);
		// Touch point inside the view: e.g. down at 300,500 on a view at 250,420 gives offsets
		// 50,80, and the image keeps that grip.
		xOffset = (int) motionDownX - location[0];
		yOffset = (int) motionDownY - location[1];

		dragSource = source;
		this.dragAction = dragAction;
		dragView = new DragView(context, bitmap);
		dragLayer.addView(dragView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		moveDragView(motionDownX, motionDownY);
		// Hidden only after its image was captured above.
		if (dragAction == DRAG_ACTION_MOVE) {
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The event that is taken over from a child is handled here, as the layer only receives the
	 * ones after it.
	 */
	boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			motionDownX = ev.getRawX();
			motionDownY = ev.getRawY();
		}
		// Once a drag runs the layer intercepts, taking the rest of the gesture from the child.
		final boolean dragging = dragSource != null;
		if (dragging) {
			onTouchEvent(ev);
		}
		return dragging;
	}

	boolean onTouchEvent(MotionEvent ev) {
		if (dragSource == null) {
			return false;
		}
		final int x = (int) ev.getRawX();
		final int y = (int) ev.getRawY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				moveDragView(x, y);
				final DropTarget<?> target = findDropTarget(x, y);
				// When moving between targets the old one exits before the new one enters; staying
				// over the same target only sends over.
				if (target != lastTarget) {
					if (lastTarget != null) {
						lastTarget.onDragExit(dragSource, x, y, xOffset, yOffset, dragView);
					}
					if (target != null) {
						target.onDragEnter(dragSource, x, y, xOffset, yOffset, dragView);
					}
					lastTarget = target;
				} else if (target != null) {
					target.onDragOver(dragSource, x, y, xOffset, yOffset, dragView);
				}
				break;
			case MotionEvent.ACTION_UP:
				// The drop goes to the target under the release point. The last entered target is
				// told to exit first, and acceptDrop is not asked here.
				final DropTarget<?> dropTarget = findDropTarget(x, y);
				if (lastTarget != null) {
					lastTarget.onDragExit(dragSource, x, y, xOffset, yOffset, dragView);
				}
				if (dropTarget != null) {
					dropTarget.drop(dragSource, x, y, xOffset, yOffset, dragView);
				}
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (lastTarget != null) {
					lastTarget.onDragExit(dragSource, x, y, xOffset, yOffset, dragView);
				}
				endDrag();
				break;
			default:
				break;
		}
		// While dragging every event counts as consumed, including ones the switch ignores.
		return true;
	}

	private void moveDragView(float x, float y) {
		dragLayer.getLocationOnScreen(location);
		// Translation is relative to the drag layer, so its screen position is subtracted; this
		// keeps the grip point under the finger.
		dragView.setTranslationX(x - xOffset - location[0]);
		dragView.setTranslationY(y - yOffset - location[1]);
	}

	/**
	 * The last registered visible target whose area on screen holds the point.
	 */
	private DropTarget<?> findDropTarget(int x, int y) {
		final Rect area = new Rect();
		for (int i = dropTargets.size() - 1; i >= 0; i--) {
			final DropTarget<?> target = dropTargets.get(i);
			final View view = target.getView();
			if (view.isShown()) {
				target.getLocationOnScreen(location);
				area.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
				if (area.contains(x, y)) {
					return target;
				}
			}
		}
		return null;
	}

	/**
	 * Restores the source's visibility and clears the state, after which touch events go back to
	 * the layer.
	 */
	private void endDrag() {
		dragLayer.removeView(dragView);
		if (dragAction == DRAG_ACTION_MOVE) {
			dragSource.getView().setVisibility(View.VISIBLE);
		}
		dragSource = null;
		dragView = null;
		lastTarget = null;
	}
}
