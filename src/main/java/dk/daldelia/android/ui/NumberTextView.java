/*
 * Extends a base view and overrides two things: how clipboard text is filtered and how the stored
 * value is formatted for display. Clipboard input is cut down to its digits. The shown text comes
 * from a pluggable NumberFormatter, or from the raw value when none is set.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberTextView extends AbstractTextViewWithCopyPaste {

    private NumberFormatter formatter;

    private final Pattern pattern = Pattern.compile("\\d*|\\s*");

    public NumberTextView(Context context) {
        super(context);
    }

    public NumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Formats the current value right away, so the formatter must not be null here.
     */
    public void setNumberFormatter(NumberFormatter formatter) {
        this.formatter = formatter;
        setText(formatter.getFormatedText(getInnerText()));
    }

    // Keeps only the digits of the clipboard text.
    @Override
    String handleTextFromClipboard(CharSequence text) {
        StringBuilder textFromClipboard = new StringBuilder();
        if (text != null) {
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                textFromClipboard.append(m.group());
            }
        }
        // For "a1 2" the digit matches are "1" and "2", giving "12".
        return textFromClipboard.toString().replaceAll("\\s*", "");
    }

    @Override
    String getFormatedText(String text) {
        if (formatter == null) {
            return text;
        } else {
            return formatter.getFormatedText(text);
        }
    }

    public interface NumberFormatter {

        String getFormatedText(String innerText);
    }
}
