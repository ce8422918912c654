package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.daldelia.android.investment.R;

/**
 * The Class LabelValueItem.
 */
public class LabelValueItem
    extends LinearLayout {

//================================================================================================
// Attributes
//================================================================================================

    private TypedArray typedArray;
    /**
     * These stay null until setup runs; the setters check for null before use.
     */
    private TextView labelTextView;
    private TextView valueTextView;
    private String label;
    private String value;

//================================================================================================
// Methods
//================================================================================================

    /**
     * Instantiates a new label value item.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public LabelValueItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The label and value come from the same LabelValueItem styleable that LabelValueIconItem
        // uses.
        this.typedArray = context.obtainStyledAttributes(attrs, R.styleable.LabelValueItem);
        String label;
        String value;
        try {
            label = typedArray.getString(R.styleable.LabelValueItem_value_item_label);
            value = typedArray.getString(R.styleable.LabelValueItem_value_item_value);
        }
        finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            typedArray.recycle();
        }
        setup(context, label, value);
    }

    /**
     * Instantiates a new label value item.
     *
     * @param context the context
     * @param label   the label
     * @param value   the value
     */
    public LabelValueItem(Context context, String label, String value) {
        super(context);
        setup(context, label, value);
    }

    /**
     * Sets up.
     *
     * @param context the context
     * @param label   the label
     * @param value   the value
     */
    protected void setup(Context context, String label, String value) {
        LayoutInflater linflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        linflater.inflate(R.layout.labelvalue_item, this, true);
        labelTextView = (TextView) findViewById(R.id.label);
        valueTextView = (TextView) findViewById(R.id.value);

        // Going through the setters keeps the cached label and value fields in step with the
        // views.
        this.setLabelText(label);
        this.setValueText(value);
    }

    /**
     * Gets the label.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the label.
     *
     * @param resId the new label
     */
    public void setLabel(int resId) {
        setLabelText(this.getContext().getString(resId));
    }

    /**
     * Sets the label text.
     *
     * @param label the new label text
     */
    public void setLabelText(String label) {
        this.label = label;
        if (labelTextView != null) {
            labelTextView.setText(label);
        }
    }

    /**
     * Gets the value text.
     *
     * @return the value text
     */
    public String getLabelText() {
        // This returns the value field, not the label.
        return value;
    }

    /**
     * Sets the value text.
     *
     * @param value the new value
     */
    public void setValueText(String value) {
        this.value = value;
        if (valueTextView != null) {
            valueTextView.setText(value);
        }
    }

    /**
     * The color and value are ignored until setup has created the value view; the cached value is
     * not updated either.
     */
    public void setValueText(String value, int color) {
        if (valueTextView != null) {
            valueTextView.setTextColor(color);
            setValueText(value);
        }
    }
}
