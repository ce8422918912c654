package dk.daldelia.android.ui.dragdrop;

/**
 * Receives what was dropped on a drop zone: the data of the row it was dropped on.
 */
public interface DropzoneDropListener {
	/**
	 * item is the object the adapter stored on the row, untyped.
	 */
	void onDrop(Object item);
}
