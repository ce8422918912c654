/*
 * Cross-fades full-screen background images as the caller moves between numbered positions. Three
 * stacked image views hold the backgrounds for the positions before, at and after the current one.
 * onBackgroundSelected rotates those references when the position moves by one or two and reloads
 * only the slots whose content changed, while onProgress fades the incoming view during a move.
 * Neighbour images are fetched through an image loader and the current one is decoded on the
 * calling thread, both through the same resource provider, which must be set before any other
 * public call or an IllegalStateException is thrown.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import dk.daldelia.android.util.ImageLoader;

public class BackgroundSwitcher extends FrameLayout {
    /**
     * Tags which slot a request or fade is for; UNKNOWN stands for the current position in
     * resource requests and for "not yet restacked" in the direction field.
     */
    public enum Direction {
        UNKNOWN,
        NEXT,
        PREVIOUS
    }

    private ImageLoader imageLoader;

    /**
     * One MATCH_PARENT params object shared by every background view, so each fills the frame.
     */
    private static final FrameLayout.LayoutParams LAYOUT_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * These are roles, not fixed views: the references are swapped on each move, so one ImageView
     * can serve as previous, current or next over time.
     */
    private ImageView previousBackground;
    private ImageView nextBackground;
    private ImageView currentBackground;

    /**
     * Starting at -3 puts a first selection of 0 or more at least three steps away, so it takes
     * the final branch and loads all three slots.
     */
    private int currentPosition = -3;
    /**
     * Which neighbour onProgress last stacked on top; reset to UNKNOWN after each selection so the
     * next move restacks the views once.
     */
    private Direction direction = Direction.UNKNOWN;

    /**
     * Maps a slot and position to a resource id and turns a resource id into a bitmap; an empty id
     * leaves that slot's view unchanged.
     */
    public interface BackgroundResourceProvider {
        String getResourceId(Direction direction, int position);

        Bitmap processBitmap(String resourceId);
    }

    private BackgroundResourceProvider backgroundResourceProvider;

    public BackgroundSwitcher(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Added in this order, the current view sits above the other two; all three start fully
        // transparent.
        previousBackground = createImageView(context);
        addView(previousBackground);

        nextBackground = createImageView(context);
        addView(nextBackground);

        currentBackground = createImageView(context);
        addView(currentBackground);

        // The loader decodes through the provider, casting the data it was given back to the
        // String id; its hook for a missing bitmap and default is empty, so the view keeps its old
        // image.
        imageLoader = new ImageLoader(context) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return backgroundResourceProvider.processBitmap((String) data);
            }

            @Override
            protected void bitmapAndDefaultAreNull(ImageView imageView) {

            }
        };
        imageLoader.addImageCache();
    }

    private ImageView createImageView(final Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(LAYOUT_PARAMS);
        imageView.setAlpha(0.0f);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    /**
     * Setting the provider selects currentPosition right away, which loads the backgrounds for it.
     */
    public void setBackgroundResourceProvider(final BackgroundResourceProvider backgroundResourceProvider, final int currentPosition) {
        this.backgroundResourceProvider = backgroundResourceProvider;
        onBackgroundSelected(currentPosition);
    }

    private BackgroundResourceProvider checkBackgroundResourceProvider() {
        if (backgroundResourceProvider == null) {
            throw new IllegalStateException("backgroundResourceProvider is not set");
        }
        return backgroundResourceProvider;
    }

    public void onBackgroundSelected(final int position) {
        checkBackgroundResourceProvider();

        // Reselecting the same position only clears the drag state and loads nothing.
        if (position == currentPosition) {
            direction = Direction.UNKNOWN;
            return;
        }

        // Example at 4, selecting 5: the old current view becomes previous, the old next view
        // (loaded as 5's neighbour) becomes current, and the old previous view is reused as next
        // and loaded for 5's NEXT id.
        if (position == currentPosition + 1) {
            final ImageView temp = previousBackground;
            previousBackground = currentBackground;
            currentBackground = nextBackground;
            nextBackground = temp;
            setNextBackground(position);
        } else if (position == currentPosition - 1) {
            final ImageView temp = nextBackground;
            nextBackground = currentBackground;
            currentBackground = previousBackground;
            previousBackground = temp;
            setPreviousBackground(position);
        } else if (position == currentPosition + 2) {
            final ImageView temp = previousBackground;
            previousBackground = nextBackground;
            nextBackground = temp;
            setCurrentBackground(position);
            setNextBackground(position);
        } else if (position == currentPosition - 2) {
            final ImageView temp = nextBackground;
            nextBackground = previousBackground;
            previousBackground = temp;
            setCurrentBackground(position);
            setPreviousBackground(position);
        } else {
            setPreviousBackground(position);
            setCurrentBackground(position);
            setNextBackground(position);
        }

        // Makes the new current view opaque; the view it replaced keeps whatever alpha it had.
        currentBackground.setAlpha(1.0f);
        direction = Direction.UNKNOWN;
        currentPosition = position;
    }

    /**
     * A position equal to currentPosition means moving forward, with progress used directly as the
     * next view's alpha; any other position is treated as moving back, with the current view
     * fading to progress over an opaque previous view. Example at 4: onProgress(4, 0.3) shows next
     * at 30%, onProgress(3, 0.7) leaves current at 70%.
     */
    public void onProgress(final int position, final float progress) {
        checkBackgroundResourceProvider();

        // If progress is 0 then either the user is waiting on this page, it was previous
        // page or it was the next. Either way we don't need to change this or the
        // visibility of the otherpages.
        if (progress == 0) {
            return;
        }

        if (currentPosition == position) {
            nextBackground.setAlpha(progress);
            // Restacking runs once per direction, not on every progress update.
            if (direction != Direction.NEXT) {
                nextBackground.getParent().requestLayout();
                nextBackground.bringToFront();
                direction = Direction.NEXT;
            }
        } else {
            if (direction != Direction.PREVIOUS) {
                // Previous is raised first and current after it, so current stays on top and
                // fading it reveals previous.
                previousBackground.bringToFront();
                currentBackground.bringToFront();
                previousBackground.setAlpha(1.0f);
                direction = Direction.PREVIOUS;
            }
            currentBackground.setAlpha(progress);
        }
    }

    private void setPreviousBackground(final int position) {
        checkBackgroundResourceProvider();
        final String resourceId = backgroundResourceProvider.getResourceId(Direction.PREVIOUS, position);
        if (TextUtils.isEmpty(resourceId)) {
            return;
        }
        imageLoader.loadImage(resourceId, previousBackground);
    }

    /**
     * Decodes on the calling thread, bypassing the loader, so the current slot has its image
     * before it is made opaque. It also sets currentPosition itself; an empty id or a null bitmap
     * leaves the view as it was.
     */
    private void setCurrentBackground(final int position) {
        checkBackgroundResourceProvider();
        final String resourceIdFleetingImage = backgroundResourceProvider.getResourceId(Direction.UNKNOWN, position);
        if (TextUtils.isEmpty(resourceIdFleetingImage)) {
            return;
        }
        final Bitmap bitmap = backgroundResourceProvider.processBitmap(resourceIdFleetingImage);
        if (bitmap == null) {
            return;
        }
        currentPosition = position;
        currentBackground.setImageBitmap(bitmap);
        currentBackground.setAlpha(1.0f);
    }

    private void setNextBackground(final int position) {
        checkBackgroundResourceProvider();
        final String resourceId = backgroundResourceProvider.getResourceId(Direction.NEXT, position);
        if (TextUtils.isEmpty(resourceId)) {
            return;
        }
        imageLoader.loadImage(resourceId, nextBackground);
    }
}
