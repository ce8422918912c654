package dk.daldelia.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import dk.daldelia.android.R;

/**
 * Text and brand colours read from the current theme.
 */
public class ColorUtils {

    public static int getPrimaryTextColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorSecondary);
    }

    public static int getErrorTextColor(Context context) {
        return getThemeColor(context, R.attr.colorError);
    }

    /**
     * The theme's primary colour, the base tint of highlighted rows.
     */
    public static int getBaseColor(Context context) {
        return getThemeColor(context, R.attr.colorPrimary);
    }

    /**
     * Scales the alpha of the colour, e.g. factor 0.2 turns an opaque colour into 20% opacity.
     */
    public static int adjustAlpha(int color, float factor) {
        // E.g. alpha 255 at factor 0.5 gives round(127.5) = 128.
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int getThemeColor(Context context, int attr) {
        final TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Black when the theme does not define the attribute.
            return typedArray.getColor(0, Color.BLACK);
        } finally {
            // Recycled in finally, so the array is returned even if reading throws.
            typedArray.recycle();
        }
    }
}
