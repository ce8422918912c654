package dk.daldelia.android.ui.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout in which drags of its {@link DragController} take place: it hands its touch
 * events to the controller and takes them over from its children while a drag runs.
 */
public class RelativeDraglayerLayout extends RelativeLayout {
	private DragController dragController;

	public RelativeDraglayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController dragController) {
		this.dragController = dragController;
		// Links both ways; the controller needs the layer to host the drag image.
		dragController.setDragLayer(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The controller sees each event first, which is how it records the down point; the
		// layout's own handling runs only while no drag is active.
		return (dragController != null && dragController.onInterceptTouchEvent(ev)) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return (dragController != null && dragController.onTouchEvent(ev)) || super.onTouchEvent(ev);
	}
}
