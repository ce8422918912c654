package dk.daldelia.android;

import android.content.res.Resources;

public class Utils {

    /**
     * Uses the system display metrics, so no context is needed.
     */
    public static int dpToPx(final int dp) {
        // 8 dp at density 2.625 gives 21 px; a density set for a context alone is not seen.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
