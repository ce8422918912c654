/*
 * Account-number view with copy and paste support: pasted clipboard text is reduced to its digits,
 * and the inner text is shown through the configured account formatter.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import dk.daldelia.android.MobilebankConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountNumberCopyPasteTextView extends TextViewWithCopyPaste {

	public interface NumberFormatter {

		String getFormatedText(String rawAccountNumber);
	}

	private NumberTextView.NumberFormatter formatter;
	private final Pattern pattern;

	public AccountNumberCopyPasteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Each find() returns a run of digits or of whitespace, or an empty match, so other
		// characters are skipped.
		pattern = Pattern.compile("\\d*|\\s*");
	}

	public AccountNumberCopyPasteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pattern = Pattern.compile("\\d*|\\s*");
	}

	public AccountNumberCopyPasteTextView(Context context) {
		super(context);
		pattern = Pattern.compile("\\d*|\\s*");
	}

	/**
	 * Shows the current inner text through the given formatter at once; later inner-text changes
	 * redisplay through getFormatedText.
	 */
	public void setNumberFormatter(NumberTextView.NumberFormatter formatter) {
		this.formatter = formatter;
		setText(formatter.getFormatedText(getInnerText()));
	}

	@Override
	String handleTextFromClipboard(CharSequence clipboardText) {
		StringBuilder builder = new StringBuilder();
		if (clipboardText != null) {
			Matcher matcher = pattern.matcher(clipboardText);
			while (matcher.find()) {
				builder.append(matcher.group());
			}
		}
		// For "12 34-56" the matches give "12 3456", and removing whitespace leaves "123456".
		return builder.toString().replaceAll("\\s*", "");
	}

	String getFormatedText(String innerText) {
		return MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccount(innerText);
	}

	public void setAccountNo(String accountNo) {
		// Replaces any previous inner text and notifies the listener.
		this.setInnerText(accountNo);
	}
}
