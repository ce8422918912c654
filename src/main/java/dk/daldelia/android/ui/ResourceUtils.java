/*
 * Resolves a theme attribute to a Drawable: a reference or string is loaded as a drawable
 * resource, any other value is used as a colour, and an unresolved attribute logs a warning and
 * yields null.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

public class ResourceUtils {

    private static final String TAG = "ResourceUtils";

    public static Drawable getDrawableFromAttribute(Context context, int attribute) {

        Resources.Theme theme = context.getTheme();
        TypedValue value = new TypedValue();
        Drawable d;

        if (!theme.resolveAttribute(attribute, value, true)) {
            Log.w(TAG, "Attribute not resolved in theme");
            d = null;
        } else {
            if (value.type == TypedValue.TYPE_REFERENCE || value.type == TypedValue.TYPE_STRING) {
                Resources resources = context.getResources();
                d = resources.getDrawable(value.resourceId);
            } else {
                // The raw resolved data, such as a colour integer from the theme, becomes a solid
                // ColorDrawable.
                d = new ColorDrawable(value.data);
            }
        }
        return d;
    }

}
