package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.R;

/**
 * Provides means for varying input of data.
 */
public abstract class AbstractUserIdInputWidget extends
		AbstractNumericInputWidget {


	private TextView mTextView = null;
	/**
	 * Fixed once per instance; -1 disables delimiter insertion.
	 */
	private final int mDelimiterIndex;

	public AbstractUserIdInputWidget(Context context) {
		super(context);
		mDelimiterIndex = -1;
	}

	public AbstractUserIdInputWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Read and obtain all attributes
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.SSNWidget, 0, 0);
		try {
			mDelimiterIndex = array.getInt(
					R.styleable.SSNWidget_delimiterIndex, -1);
		} finally {
			array.recycle();
		}

	}

	/**
	 * Gets the TextView of this widget.
	 * 
	 * @return text view of the widget.
	 */
	private TextView getTextView() {
		if (mTextView == null) {
			mTextView = (TextView) findViewById(R.id.ssnWidgetTextView);
		}
		return mTextView;
	}

	/**
	 * Method called when the input has been reset; refreshes the displayed
	 * text.
	 * 
	 * @return always <code>null</code>
	 */
	@Override
	View resetChildView() {
		modifyText();
		return null;
	}

	/**
	 * Sets the span for highlighted character.
	 * 
	 * @return text span to be applied for input characters.
	 */
	private TextAppearanceSpan getHighlightedSpan() {
		return new TextAppearanceSpan(getContext(), R.style.ssnTextHint);
	}

	/**
	 * Attaches hint text in a view. Then, newly captured characters will be
	 * applied the "highlighted text" style.
	 */
	private void modifyText() {
		// The hint works as a mask, and its tail fills the positions not yet entered; a view
		// without a hint makes this throw.
		final String mask = getTextView().getHint().toString();
		String currentInput = getInput();
		StringBuilder builder = new StringBuilder();
		if (currentInput != null) {
			int inputLength = currentInput.length();
			// The delimiter comes from the mask at mDelimiterIndex - 1, so the index is 1-based;
			// an index of 0 would give substring(0, -1) and throw.
			if (mDelimiterIndex >= 0 && inputLength >= mDelimiterIndex) {
				builder.append(currentInput.substring(0, mDelimiterIndex - 1));
				builder.append(mask.charAt(mDelimiterIndex - 1));
				builder.append(currentInput.substring(mDelimiterIndex - 1));
				// account for the inserted delimiter character
				inputLength++;
				builder.append(mask.substring(inputLength));
			} else {
				builder.append(currentInput);
				builder.append(mask.substring(inputLength));
			}
			SpannableString modified = new SpannableString(builder);
			// The span covers only the unfilled mask tail, from inputLength to the end.
			modified.setSpan(getHighlightedSpan(), inputLength,
					builder.length(),
					android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			getTextView().setText(modified);
		}
	}

	@Override
	void charAdded(char character) {
		modifyText();
	}

	@Override
	void charDeleted() {
		modifyText();
	}

	@Override
	public boolean isInputValid() {
		return isFilled();
	}

	@Override
	int getMaxLength() {
		// Limits appendValue by the configured SSN length instead of the layout length attribute.
		return MobilebankConfiguration.getInstance().getSSNLenght();
	}
	
	@Override
	View getChildView() {
		// No child is added; the text view must come from the layout.
		return null;
	}

}
