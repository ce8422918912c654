package dk.daldelia.android.ui.dragdrop;

import android.view.View;

/**
 * Simple DragSource that wraps the dragged view together with its payload.
 * <p/> T is the type of object being dragged.
 */
public class AbstractDragSource<T> implements DragSource<T> {

	private final T info;
	private final View dragView;

	public AbstractDragSource(View dragView, T info) {
		this.dragView = dragView;
		this.info = info;
	}

	@Override
	public T getInfo() {
		return info;
	}

	@Override
	public View getView() {
		return dragView;
	}

	/**
	 * Always allows dragging, so every wrapped view can start a drag regardless of its payload.
	 */
	@Override
	public boolean allowDrag() {
		return true;
	}
}
