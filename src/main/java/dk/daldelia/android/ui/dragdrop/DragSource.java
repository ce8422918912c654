package dk.daldelia.android.ui.dragdrop;

import android.view.View;

/**
 * DragSource defines a source of dragged objects.
 * <p/> T is the type of object being dragged.
 */
public interface DragSource<T> {

	/**
	 * Consulted before a drag begins; false refuses the drag.
	 */
	boolean allowDrag();

	T getInfo();

	View getView();
}
