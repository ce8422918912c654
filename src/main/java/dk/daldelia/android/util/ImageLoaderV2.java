package dk.daldelia.android.util;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image loader that can also load on the calling thread, for callers already running in the
 * background.
 */
public abstract class ImageLoaderV2 extends ImageLoader {

    public ImageLoaderV2(Context context) {
        super(context);
    }

    /**
     * With onCallingThread the bitmap is made right here (not on the UI thread), otherwise as in
     * {@link #loadImage(Object, ImageView)}.
     */
    public void loadImage(Object data, ImageView imageView, boolean onCallingThread) {
        if (!onCallingThread) {
            loadImage(data, imageView);
        } else if (!showCached(data, imageView)) {
            // Only when showCached returns false is the bitmap made here, and this thread blocks
            // until process returns, so it must not be the UI thread.
            process(data, imageView);
        }
    }
}
