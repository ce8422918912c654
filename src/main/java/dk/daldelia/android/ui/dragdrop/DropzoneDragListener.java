package dk.daldelia.android.ui.dragdrop;

import android.view.DragEvent;

/**
 * Listeners of the platform drag and drop into a drop zone.
 */
public interface DropzoneDragListener {

	/**
	 * The host around a drop zone, told when a drag starts and when it ends.
	 */
	interface ParentDragListener {
		boolean onDragStarted(DragEvent dragEvent);

		boolean onDragEnded(DragEvent dragEvent);
	}
}
