package dk.daldelia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps off the UI thread into ImageViews. Subclasses turn the data key into a bitmap in
 * processBitmap; results can be kept in a memory cache (addImageCache). A view only receives the
 * result of the last load started for it.
 */
public abstract class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final int FADE_IN_TIME = 200;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    protected final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, Object> pendingLoads = new WeakHashMap<>();
    private LruCache<String, Bitmap> imageCache;
    private boolean imageFadeIn = true;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Creates the bitmap for the data key; runs on a background thread. Null when none can be made.
     */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * Called when no bitmap could be made for a load into the view.
     */
    protected abstract void bitmapAndDefaultAreNull(ImageView imageView);

    /**
     * Keeps loaded bitmaps in memory, up to an eighth of the heap.
     */
    public void addImageCache() {
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public void setImageFadeIn(boolean imageFadeIn) {
        this.imageFadeIn = imageFadeIn;
    }

    /**
     * Shows a cached bitmap at once, otherwise loads it in the background.
     */
    public void loadImage(final Object data, final ImageView imageView) {
        if (!showCached(data, imageView)) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    process(data, imageView);
                }
            });
        }
    }

    /**
     * Makes the load the view's latest one and hands it a cached bitmap, if there is one.
     */
    protected boolean showCached(Object data, ImageView imageView) {
        synchronized (pendingLoads) {
            pendingLoads.put(imageView, data);
        }
        final Bitmap cached = data != null && imageCache != null ? imageCache.get(String.valueOf(data)) : null;
        if (cached != null) {
            deliver(data, imageView, cached);
        }
        return cached != null;
    }

    /**
     * Makes the bitmap on the calling thread and hands it to the view.
     */
    protected void process(Object data, ImageView imageView) {
        final Bitmap bitmap = data != null ? processBitmap(data) : null;
        if (bitmap != null && imageCache != null) {
            imageCache.put(String.valueOf(data), bitmap);
        }
        deliver(data, imageView, bitmap);
    }

    /**
     * Sets the bitmap on the UI thread, unless another load was started for the view meanwhile.
     */
    private void deliver(final Object data, final ImageView imageView, final Bitmap bitmap) {
        final Runnable show = new Runnable() {
            @Override
            public void run() {
                synchronized (pendingLoads) {
                    if (!pendingLoads.containsKey(imageView) || pendingLoads.get(imageView) != data) {
                        return;
                    }
                    pendingLoads.remove(imageView);
                }
                if (bitmap == null) {
                    bitmapAndDefaultAreNull(imageView);
                } else if (imageFadeIn) {
                    final TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                            new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(imageView.getResources(), bitmap)});
                    imageView.setImageDrawable(transition);
                    transition.startTransition(FADE_IN_TIME);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            mainHandler.post(show);
        }
    }

    /**
     * Drops any pending load for the view and empties it.
     */
    public void clearImage(ImageView imageView) {
        synchronized (pendingLoads) {
            pendingLoads.remove(imageView);
        }
        imageView.setImageBitmap(null);
    }

    /**
     * Decodes an image from the assets, path being the folder ("" for the root). Null if it
     * cannot be read.
     */
    public static Bitmap getBitmapFromAsset(Context context, String path, String name) {
        final String assetName = TextUtils.isEmpty(path) ? name : path + "/" + name;
        try (InputStream inputStream = context.getAssets().open(assetName)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            Log.w(TAG, "Cannot read asset " + assetName, e);
            return null;
        }
    }
}
