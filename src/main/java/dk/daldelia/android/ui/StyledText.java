package dk.daldelia.android.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.R;
import dk.daldelia.android.model.Amount;

/**
 * Utility class that makes it simple to style strings in TextViews
 * <code>
 * TextView.setText(new StyledText("My string").makeBold()
 * );
 * </code>
 */
public class StyledText extends SpannableString {

    private static final String TAG = "StyledText";

    public StyledText(String s) {
        // Null becomes an empty string, so the styling methods can always span 0 to length.
        super(s != null ? s : "");
    }

    public StyledText makeBold() {
        // Each call adds a new span over the whole current text without removing earlier ones, so
        // calls can be chained.
        setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public StyledText makeItalic() {
        setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public StyledText makeBoldItalic() {
        setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), 0, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public StyledText setColor(int color) {
        setSpan(new ForegroundColorSpan(color), 0, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     *
     * Return a an instance of StyledText that turns its colour according to the input
     * amount value. You can use this on a TextView:
     *
     * <pre>
     * <code>
     *     textView.setText(StyledText.getAmountInstance(context, amount, true));
     * </code>
     * </pre>
     *
     * You can also use getColorForNumber if you want to use the
     * this logic elsewhere.
     */
    public static StyledText getAmountInstance(Context context, Amount amount) {
        return getAmountInstance(context, amount, false);
    }

    public static StyledText getAmountInstance(Context context, Amount amount, boolean overrideAmountFormatUsingDkLocale) {
        // A null amount yields an empty, unstyled text instead of throwing.
        if (amount == null) {
            return new StyledText("");
        }
        return new StyledText(MobilebankConfiguration.getInstance().formatAmount(amount, overrideAmountFormatUsingDkLocale)).
                                                                                                                                         setColor(getColorForNumber(context, amount.getValue()));
    }

    /**
     * Returns the right attributes color colour for a number. The attribute names
     * are positiveNumberColor, negativeNumberColor or zeroNumberColor
     *
     * @param context the context for e.g. a TextView or other view.
     * @param number parameter
     */
    public static int getColorForNumber(Context context, Number number) {
        TypedValue t = new TypedValue();
        // Only the sign picks the colour: e.g. -0.5 gives -1 and the negative colour, and NaN or
        // zero fall to the zero colour.
        int signum = (int)Math.signum(number.doubleValue());
        int attr;
        switch (signum) {
            case -1:
                attr = R.attr.negativeNumberColor;
                break;
            case 1:
                attr = R.attr.positiveNumberColor;
                break;
            default:
                attr = R.attr.zeroNumberColor;

        }

        // When the attribute is missing only a warning is logged and the returned data is the
        // value of a fresh TypedValue.
        boolean resolved = context.getTheme().resolveAttribute(attr, t, true);

        if (!resolved) {
            Log.w(TAG, "Attribute positiveNumberColor, negativeNumberColor or " +
                "zeroNumberColor not resolved in theme");
        }
        return t.data;
    }

}
