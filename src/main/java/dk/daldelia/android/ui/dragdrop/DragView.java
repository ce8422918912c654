package dk.daldelia.android.ui.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Floating image of the dragged view, drawn by the drag layer under the finger. It is drawn half
 * transparent, and opaque while it is over a target that accepts it.
 */
public class DragView extends ImageView {
	private static final float ALPHA_NOT_DROPABLE = 0.5f;

	/**
	 * Starts false and half transparent; setDropable keeps the alpha in step with the flag.
	 */
	private boolean dropable;

	public DragView(Context context, Bitmap bitmap) {
		super(context);
		setImageBitmap(bitmap);
		setAlpha(ALPHA_NOT_DROPABLE);
	}

	public boolean isDropable() {
		return dropable;
	}

	public void setDropable(boolean dropable) {
		this.dropable = dropable;
		setAlpha(dropable ? 1f : ALPHA_NOT_DROPABLE);
	}
}
