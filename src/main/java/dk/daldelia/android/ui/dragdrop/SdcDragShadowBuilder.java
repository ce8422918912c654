package dk.daldelia.android.ui.dragdrop;

import android.view.View;

/**
 * Drag shadow showing the dragged view itself, held at its centre.
 */
public class SdcDragShadowBuilder extends View.DragShadowBuilder {

	private SdcDragShadowBuilder(View view) {
		super(view);
	}

	/**
	 * Each call returns a new builder for the given view.
	 */
	public static SdcDragShadowBuilder getInstance(View view) {
		return new SdcDragShadowBuilder(view);
	}
}
