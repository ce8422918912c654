package dk.daldelia.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * Screen measures and dialog styling of the device.
 */
public class PhoneUtils {

    /**
     * Size of the screen in pixels.
     */
    public static class PhoneDimensions {
        private final int width;
        private final int height;

        public PhoneDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static PhoneDimensions getScreenWidthAndHeight() {
        // Resources.getSystem() needs no Context and gives the whole display's metrics in pixels.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new PhoneDimensions(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.0 gives 32 px, and 1 dp at density 1.5
        // gives 1.5, which rounds to 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * Colours the title divider of a shown dialog (where the platform draws one) with the app's
     * base colour.
     */
    public static void useThemedDialogs(Dialog dialog) {
        // A null dialog is ignored, so callers may pass one that was never created.
        if (dialog == null) {
            return;
        }
        Context context = dialog.getContext();
        int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
        // getIdentifier returns 0 when the platform defines no such id, and then no view is looked
        // up or coloured.
        View divider = dividerId != 0 ? dialog.findViewById(dividerId) : null;
        if (divider != null) {
            divider.setBackgroundColor(ColorUtils.getBaseColor(context));
        }
    }
}
