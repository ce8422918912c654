package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import dk.daldelia.android.MobilebankApplication;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Edit text holding a number written in the app's language: reads it back as a double, ignoring
 * grouping separators and any unit or currency text, and tells its watchers when it changes.
 */
public class NumericEditText extends AppCompatEditText {

	/**
	 * Told of each change of the text: the new value, or that the field was emptied.
	 */
	public interface NumericValueWatcher {
		void onChanged(double value);

		void onCleared();
	}

	private final List<NumericValueWatcher> mWatchers = new ArrayList<>();

	public NumericEditText(Context context) {
		super(context);
		init();
	}

	public NumericEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NumericEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Blank or whitespace-only text counts as cleared, and watchers get onCleared
				// instead of a value of 0.
				boolean cleared = s.toString().trim().isEmpty();
				// Parsed once and given to every watcher.
				double value = getNumericValue();
				for (NumericValueWatcher watcher : mWatchers) {
					if (cleared) {
						watcher.onCleared();
					} else {
						watcher.onChanged(value);
					}
				}
			}
		});
	}

	public void addNumericValueChangedListener(NumericValueWatcher watcher) {
		// Watchers cannot be removed. One added twice is called twice.
		mWatchers.add(watcher);
	}

	/**
	 * @return the number in the field, or 0 when it holds none
	 */
	public double getNumericValue() {
		// The separator comes from the app's language, not the device's. With a comma separator,
		// "1.234,5 kr" becomes "1234.5": grouping dots and the unit are dropped.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale);
		char decimalSeparator = symbols.getDecimalSeparator();
		StringBuilder number = new StringBuilder();
		CharSequence text = getText() == null ? "" : getText();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isDigit(c)) {
				number.append(c);
			} else if (c == decimalSeparator) {
				number.append('.');
			} else if (c == '-' && number.length() == 0) {
				number.append(c);
			}
		}
		try {
			return Double.parseDouble(number.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
