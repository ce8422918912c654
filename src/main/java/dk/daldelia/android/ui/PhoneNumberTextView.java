package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView with copy/paste functionality to clipboard for Text and 
 * also phone number formatting: When content is copied the formating is removed
 * when content is pasted formating is applied.
 */
public class PhoneNumberTextView extends AbstractTextViewWithCopyPaste {

    public interface NumberFormatter {
        String getFormatedText(String plainText);
    }

    /**
     * Each match is either a run of digits or a run of whitespace, so any other character is left
     * out of the pasted text.
     */
    private final Pattern pattern = Pattern.compile("\\d*|\\s*");
    private NumberFormatter formatter;

    public PhoneNumberTextView(Context context) {
        super(context);
    }

    public PhoneNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneNumberTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNumberFormatter(NumberFormatter numberFormatter) {
        this.formatter = numberFormatter;
        
        // Reformats the current text right away; a null formatter throws here.
        setText(formatter.getFormatedText(getInnerText()));
    }

    @Override
    String handleTextFromClipboard(CharSequence chars) {
        StringBuilder b = new StringBuilder();
        if (chars != null) {
            Matcher matcher = pattern.matcher(chars);
            while (matcher.find()) {
                b.append(matcher.group());
            }
        }
        // Whitespace runs are removed too, leaving only digits, e.g. "12 34-56" becomes "123456".
        return b.toString().replaceAll("\\s*", "");
    }

    @Override
    String getFormatedText(String innerText) {
        
        if(formatter == null) {
            // if no formatter do not format
            return innerText;
        }
        
        return formatter.getFormatedText(innerText);
    }
}
