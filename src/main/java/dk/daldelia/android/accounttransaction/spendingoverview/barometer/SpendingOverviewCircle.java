/*
 * Builds a circular icon as a LayerDrawable of up to three optional layers: an oval fill, a tinted
 * bitmap and a 1 dp oval outline. The layers are stacked in that order, so the outline draws on
 * top. Each constructor funnels into the four-argument initialize, where a null color or a
 * drawable id of -1 leaves that layer out. The XML constructor reads styled attributes and nulls
 * out any part whose use flag is off. The two-argument initialize tints a given drawable white.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.barometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.util.PhoneUtils;

import java.util.ArrayList;

/**
 * The Circle is a views, which can be divided into 3 parts :
 *  1) the circle itself
 *  2) drawable resource drawn on top of it
 *  3) a border around the circle
 */
public class SpendingOverviewCircle extends AppCompatImageView {

    public SpendingOverviewCircle(Context context, String fillColor, String resourceColor, String strokeColor, int drawableResourceId) {
        super(context);
        initialize(fillColor, resourceColor, strokeColor, drawableResourceId);
    }

    public SpendingOverviewCircle(Context context, String fillColor, String resourcesColor) {
        super(context);
        // Builds a fill-only circle; the outline and the drawable resource are passed as absent.
        initialize(fillColor, resourcesColor, null, -1);
    }

    public SpendingOverviewCircle(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SpendingOverviewCircle);

        // Fill defaults to on, and the outline defaults to off. The drawable also defaults to on,
        // but it still needs a resource id other than -1.
        boolean isFilled = typedArray.getBoolean(R.styleable.SpendingOverviewCircle_use_fill_color, true);
        String fillColor = typedArray.getString(R.styleable.SpendingOverviewCircle_fill_color);

        boolean hasBorder = typedArray.getBoolean(R.styleable.SpendingOverviewCircle_use_stroke_border_color, false);
        String borderColor = typedArray.getString(R.styleable.SpendingOverviewCircle_stroke_border_color);

        boolean hasResource = typedArray.getBoolean(R.styleable.SpendingOverviewCircle_show_drawable_resource, true);
        int resourceId = typedArray.getInt(R.styleable.SpendingOverviewCircle_drawable_resource_id, -1);
        String resourceColor = typedArray.getString(R.styleable.SpendingOverviewCircle_drawable_resource_color);

        // The resource color is dropped together with the id when the drawable is off, so no inset
        // is applied for a missing icon layer.
        initialize(
            isFilled ? fillColor : null,
            hasResource && resourceId != -1 ? resourceColor : null,
            hasBorder ? borderColor : null,
            hasResource && resourceId != -1 ? resourceId : -1);

        // Recycled only after every attribute has been read.
        typedArray.recycle();
    }

    /**
     * Convenience method creating the circle with a fill color and, if given, a drawable resource tinted white.
     */
    public void initialize(String colorFromBackend, int drawableResource) {
        // A resource of -1 passes a null resource color, so no tint and no inset are applied.
        initialize(colorFromBackend, drawableResource != -1 ? "#FFFFFF" : null, null, drawableResource);
    }

    /**
     * Layers are added in drawing order, bottom first. A null color or an id of -1 skips its
     * layer, and a non-null color that Color.parseColor cannot read throws.
     */
    public void initialize(String fillColor, String resourceColor, String strokeColor, int drawableResource) {
        ArrayList<Drawable> layerList = new ArrayList<>();

        if (fillColor != null) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            int color = fillColor != null ? Color.parseColor(fillColor) : Color.TRANSPARENT;
            circle.setColor(color);
            layerList.add(circle);
        }

        if (drawableResource != -1) {
            // Decoded as a Bitmap, so the resource is drawn as a raster image inside its layer.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableResource);
            BitmapDrawable resourceLayer = new BitmapDrawable(getResources(), bitmap);

            int filterColor = resourceColor != null ? Color.parseColor(resourceColor) : Color.WHITE;
            // SRC_ATOP keeps the bitmap's alpha and replaces its colors, so the icon shape is
            // painted solidly in the filter color, or in white when no color is given.
            resourceLayer.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);

            layerList.add(resourceLayer);
        }

        if (strokeColor != null) {
            GradientDrawable circleStroke = new GradientDrawable();
            circleStroke.setShape(GradientDrawable.OVAL);
            circleStroke.setStroke(PhoneUtils.dpToPx(1), Color.parseColor(strokeColor));
            layerList.add(circleStroke);
        }

        LayerDrawable completeCircle = null;
        // With no layers at all, no drawable is built and the view's existing image stays.
        if (layerList.size() > 0) {
            completeCircle = new LayerDrawable(layerList.toArray(new Drawable[layerList.size()]));
        }

        if (resourceColor != null && completeCircle != null) {
            // Insets the layer at index 1 by 5 dp on every side. When the fill is present, that
            // layer is the icon, which then sits inside the circle rather than touching its edge.
            completeCircle.setLayerInset(1, PhoneUtils.dpToPx(5), PhoneUtils.dpToPx(5), PhoneUtils.dpToPx(5), PhoneUtils.dpToPx(5));
        }

        if (completeCircle != null) {
            setImageDrawable(completeCircle);
        }
    }
}
