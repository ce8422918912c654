package dk.daldelia.android.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import dk.daldelia.android.R;

/**
 * Characterisation on a key of the keyboard
 */
public class NumberKeyView extends AppCompatTextView {
	private int numericValue;
	private String secondaryValue;
	private int maxLength = 4;
	private KeyType type;
	private String originalText;
	private boolean useSecondaryValue;
	private String searchValue;

	/**
	 * The type of key
	 */
	public enum KeyType {
		/**
		 * Number key
		 */
		numeric,
		/**
		 * The primary special button of the keyboard
		 */
		primary,
		/**
		 * The secondary special button of the keyboard
		 */
		secondary
	}

	/**
	 * Used by the view system to instantiate the view.
	 *
	 * @param context {@inheritDoc}
	 * @param attrs   {@inheritDoc}
	 */
	@SuppressLint({ "CutPasteId", "CustomViewStyleable" })
	public NumberKeyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources.Theme theme = context.getTheme();
		TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.NumbericKey, 0, 0);
		try {
			numericValue = a.getInt(R.styleable.NumbericKey_numericValue, -1);
			secondaryValue = a.getString(R.styleable.NumbericKey_secondaryValue);
			searchValue = a.getString(R.styleable.NumbericKey_searchValue);
			// The type attribute is an index into KeyType, so values must stay in enum order
			// (numeric, primary, secondary); 0 defaults to numeric.
			type = KeyType.values()[a.getInt(R.styleable.NumbericKey_type, 0)];
		} finally {
			a.recycle();
		}
		// The XML text is kept so the label can be rebuilt whenever the secondary mode changes; an
		// empty text falls back to numericValue.
		originalText = getText().toString();
		// Only numeric keys have their text rewritten; primary and secondary keep their XML text.
		setTextOnView();
	}

	private void setTextOnView() {
		//Sets the text on the view
		if (type == KeyType.numeric) {
			String keyText = originalText;
			if (TextUtils.isEmpty(keyText)) {
				keyText = Integer.toString(numericValue);
			}
			//If this is a numeric button in state where we use the secondary value
			if (useSecondaryValue) {
				if (secondaryValue == null) {
					secondaryValue = "";
				}
				// Pads the secondary value with spaces up to maxLength so keys line up; a
				// secondary value longer than maxLength (4) gives a negative end index and throws.
				// Example: "AB" gets two spaces.
				SpannableString text = new SpannableString(keyText + secondaryValue + "      ".substring(0,
						maxLength - secondaryValue.length()));

				//Set different style on everything after the first character
				text.setSpan(new TextAppearanceSpan(getContext(), R.style.keyboardSecondaryText), 1, text.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				setText(text);
			} else {
				setText(keyText);
			}
		}
	}

	/**
	 * Get the value represented by the key
	 *
	 * @return The value of the key
	 */
	public int getNumericValue() {
		return numericValue;
	}

	/**
	 * Get the type of this key
	 *
	 * @return The key type
	 */
	public KeyType getType() {
		return type;
	}

	/**
	 * Get the secondary value for this key
	 *
	 * @return The value if available
	 */
	@SuppressWarnings("WeakerAccess")
	public String getSecondaryValue() {
		return secondaryValue;
	}

	/**
	 * Indicates if the secondary value should be used
	 *
	 * @param useSecondary <code>true</code> to use the secondary value
	 *                     otherwise <code>false</code>
	 */
	void setUseSecondaryValue(boolean useSecondary) {
		// Called by the keyboard during setup; the label is rebuilt immediately.
		useSecondaryValue = useSecondary;
		setTextOnView();
	}

	/**
	 * @return The value used when searching for matching keys
	 */
	public String getSearchValue() {
		return searchValue;
	}
}
