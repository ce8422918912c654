/*
 * Account-number view built directly on the copy-paste base: clipboard text is reduced to its
 * digits, and the inner text is displayed through the configured account formatter.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import dk.daldelia.android.MobilebankConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountNumberTextView extends AbstractTextViewWithCopyPaste {

	private NumberTextView.NumberFormatter formatter;
	private final Pattern pattern;

	public AccountNumberTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Matches runs of digits or whitespace; empty matches skip over any other characters.
		pattern = Pattern.compile("\\d*|\\s*");
	}

	public AccountNumberTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pattern = Pattern.compile("\\d*|\\s*");
	}

	public AccountNumberTextView(Context context) {
		super(context);
		pattern = Pattern.compile("\\d*|\\s*");
	}

	/**
	 * Formats the current inner text at once; any later inner-text change redisplays through
	 * getFormatedText.
	 */
	public void setNumberFormatter(NumberTextView.NumberFormatter formatter) {
		this.formatter = formatter;
		setText(formatter.getFormatedText(getInnerText()));
	}

	@Override
	String handleTextFromClipboard(CharSequence sequence) {
		StringBuilder builder = new StringBuilder();
		if (sequence != null) {
			Matcher matcher = pattern.matcher(sequence);
			while (matcher.find()) {
				builder.append(matcher.group());
			}
		}
		// Null input gives "", and "DK 12-34" gives "1234".
		return builder.toString().replaceAll("\\s*", "");
	}

	@Override
	String getFormatedText(String rawText) {
		return MobilebankConfiguration.getInstance().getAccountIdFormatter()
				.formatAccount(rawText);
	}

	public void setAccountNo(String accoutNumber) {
		// Clears the old inner text, appends the new one and notifies the listener.
		this.setInnerText(accoutNumber);
	}
}
