package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import dk.daldelia.android.investment.R;

/**
 * The Class LabelValueIconItem.
 */
public class LabelValueIconItem
    extends LinearLayout {

//================================================================================================
// Attributes
//================================================================================================

    private TypedArray typedArray;

//================================================================================================
// Methods
//================================================================================================

    /**
     * Instantiates a new label value item.
     *
     * @param context the context
     */
    public LabelValueIconItem(Context context) {
        super(context);
    }

    /**
     * Instantiates a new label value item.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public LabelValueIconItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The color attribute is used as the icon tint; the tint is 0 when it is not set.
        this.typedArray = context.obtainStyledAttributes(attrs, R.styleable.LabelValueItem);
        String label;
        String value;
        String color;
        try {
            label = typedArray.getString(R.styleable.LabelValueItem_value_item_label);
            value = typedArray.getString(R.styleable.LabelValueItem_value_item_value);
            color = typedArray.getString(R.styleable.LabelValueItem_value_item_color);
        }
        finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            typedArray.recycle();
        }
        int iColor = color != null ? Color.parseColor(color) : 0;
        setup(context, label, value, iColor);
    }

    /**
     * Instantiates a new label value item.
     *
     * @param context the context
     * @param label   the label
     * @param value   the value
     * @param color   the icon tint color
     */
    public LabelValueIconItem(Context context, String label, String value, int color) {
        // The one-argument constructor does no inflating, so setup runs only once here.
        this(context);
        setup(context, label, value, color);
    }

    /**
     * Sets up.
     *
     * @param context the context
     * @param label   the label
     * @param value   the value
     * @param color   the color
     */
    protected void setup(Context context, String label, String value, int color) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the layout's children part of this view, so findViewById below
        // finds them.
        inflater.inflate(R.layout.labelvalue_icon_item, this, true);
        ((TextView) findViewById(R.id.label)).setText(label);
        ((TextView) findViewById(R.id.value)).setText(value);
        ImageView imageView = (ImageView) findViewById(R.id.icon);

        // The deprecated getDrawable ignores the theme; the drawable is wrapped and tinted below.
        Drawable drawableOriginal = getResources().getDrawable(R.drawable.timeliness_realtime);

        // Wrapping lets the tint work on older API levels.
        final Drawable drawableWrapped = DrawableCompat.wrap(drawableOriginal);
        DrawableCompat.setTint(drawableWrapped, color);
        // SRC_IN keeps the icon's shape and fills it with the tint color.
        DrawableCompat.setTintMode(drawableWrapped, PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(drawableWrapped);
    }

}
