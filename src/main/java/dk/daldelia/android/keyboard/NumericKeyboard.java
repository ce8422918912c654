package dk.daldelia.android.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;

import dk.daldelia.android.R;

/**
 * Keyboard with numbers
<br><p><b>XML attributes</b>
<br>{@link R.styleable#NumbericKeyboard_useSecondaryValue I:android:useSecondaryValue} - Whether to use the secondary value
<br>{@link R.styleable#NumbericKeyboard_hidePrimaryValue I:android:hidePrimaryValue} - Whether to hide the primary value on the keyboard
<br>{@link R.styleable#NumbericKeyboard_small I:android:small} - Whether to use smaller text fonts
 *
 */
public class NumericKeyboard extends TableLayout {
	private OnNumberPressedListener listener;
	private boolean useSecondaryValue;
	private boolean hidePrimaryValue;
	private boolean small;
	private int[] keysId;
	private NumberKeyView primary;
	private NumberKeyView secondary;
	private NumericPadListener numericPadListener;
	private NumericLongPressListener numericLongPressListener;

	/**
	 * The possible keys
	 */
	public enum Key {
		/**
		 * Ordinals index keysId, so the declaration order must stay zero to nine.
		 */
		zero,
		one, two, thee,
		four, five, six,
		seven,
		eigth,
		nine;
	}

	/**
	 * Listens to key events on the keyboard
	 */
	public interface OnNumberPressedListener {

		/**
		 * Triggered when a number key is pressed
		 *
		 * @param value          The value represented by the key
		 * @param secondaryValue The secondary value represented by the key
		 * @param searchValue    Value used when searching for matching keys
		 */
		void onNumericPressed(int value, String secondaryValue, String searchValue);

		/**
		 * Triggered when the secondary button is pressed
		 */
		void onSecondaryPressed();

		/**
		 * Triggered when a number key is long pressed
		 *
		 * @param value          The value represented by the key
		 * @param secondaryValue The secondary value represented by the key
		 * @param searchValue    Value used when searching for matching keys
		 */
		void onNumericLongPressed(int value, String secondaryValue, String searchValue);

		/**
		 * Triggered when the secondary key has been long pressed
		 */
		void onSecondaryLongPressed();

		/**
		 * Triggered when the primary key is pressed
		 */
		void onPrimaryPressed();
	}

	/**
	 * Creates a numeric keyboard. If the keyboard if inflated from file then
	 * {@link #NumericKeyboard(Context, AttributeSet)} is used.
	 *
	 * @param context {@inheritDoc}
	 */
	public NumericKeyboard(Context context) {
		//noinspection ConstantConditions
		this(context, null);
		// Delegates to the attribute constructor, which inflates the layout and sets the listeners
		// with default attribute values.
		keysId = new int[]{ R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
				R.id.eight, R.id.nine };
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param context {@inheritDoc}
	 * @param attrs   The xml attributes used to configure the keyboard
	 */
	public NumericKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index i must hold the id of the key for digit i; getSearchValue and enableNumericKey
		// rely on this mapping.
		keysId = new int[]{ R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
				R.id.eight, R.id.nine };
		Resources.Theme theme = context.getTheme();
		TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.NumbericKeyboard, 0, 0);
		try {
			useSecondaryValue = a.getBoolean(R.styleable.NumbericKeyboard_useSecondaryValue, false);
			hidePrimaryValue = a.getBoolean(R.styleable.NumbericKeyboard_hidePrimaryValue, false);
			small = a.getBoolean(R.styleable.NumbericKeyboard_small, false);
		} finally {
			a.recycle();
		}
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//noinspection ConstantConditions
		layoutInflater.inflate(R.layout.numeric_keyboard, this);
		// Listeners must exist before initializeNumericKey attaches them.
		numericPadListener = new NumericPadListener();
		numericLongPressListener = new NumericLongPressListener();
		for (int i = 0; i < keysId.length; i++) {
			initializeNumericKey(keysId[i]);
		}

		primary = (NumberKeyView)findViewById(R.id.primary);
		if (hidePrimaryValue) {
			// INVISIBLE rather than GONE keeps the key's cell so the table layout does not shift.
			primary.setVisibility(View.INVISIBLE);
		}
		secondary = (NumberKeyView)findViewById(R.id.secondary);
		// The primary key gets no long-press listener, so long presses on it are not reported.
		primary.setOnClickListener(numericPadListener);
		secondary.setOnClickListener(numericPadListener);
		secondary.setOnLongClickListener(numericLongPressListener);
	}

	private void initializeNumericKey(int id) {
		//Initialize a numeric key
		NumberKeyView key = (NumberKeyView)findViewById(id);
		float size = key.getTextSize();

		if (small) {
			// Converts pixel size to dp, rounded, then shrinks to three quarters; setTextSize
			// takes sp. Example: 48 px at density 2 gives 24, then 18.
			int intSize = (int)(size / getContext().getResources().getDisplayMetrics().density + 0.5f);
			size = 0.75f * intSize;
			key.setTextSize(size);
		}
		key.setOnClickListener(numericPadListener);
		key.setOnLongClickListener(numericLongPressListener);
		// Applied to numeric keys only; the special keys ignore this flag.
		key.setUseSecondaryValue(useSecondaryValue);
	}

	/**
	 * Enables/disables the numeric keys without affecting the state of the primary or
	 * secondary key
	 *
	 * @param enable <code>true</code> to enable the numeric keys, otherwise <code>false</code>
	 */
	public void enableNumericKeys(boolean enable) {
		for (int i = 0; i < keysId.length; i++) {
			enableNumericKey(keysId[i], enable);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Enables the child keys too, since disabling the table alone leaves its children
		// clickable.
		enableNumericKeys(enabled);
		primary.setEnabled(enabled);
		secondary.setEnabled(enabled);
	}

	private void enableNumericKey(int id, boolean enable) {
		findViewById(id).setEnabled(enable);
	}

	/**
	 * Get the value used when searching for a input string
	 *
	 * @param pos {@code 0-9} Input key
	 *
	 * @return The search value or "" if pos is out of keyboard range
	 */
	public String getSearchValue(int pos) {
		// Positions outside 0 to 9 return an empty string instead of indexing past keysId.
		if (pos >= 0 && pos <= 9) {
			NumberKeyView key = (NumberKeyView)findViewById(keysId[pos]);
			//noinspection ConstantConditions
			return key.getSearchValue();
		}
		return "";
	}

	/**
	 * Enables or disables a specific numeric key
	 *
	 * @param key    The key to enable/disable
	 * @param enable <code>true</code> to enable the key or <code>false</code> to disable the key
	 */
	public void enableNumericKey(Key key, boolean enable) {
		findViewById(keysId[key.ordinal()]).setEnabled(enable);
	}

	/**
	 * Gets the primary button
	 *
	 * @return {@code View} The primary button
	 */
	public NumberKeyView getPrimaryButton() {
		return primary;
	}

	/**
	 * Gets the secondary button
	 *
	 * @return {@code View} The secondary button
	 */
	public NumberKeyView getSecondaryButton() {
		return secondary;
	}

	/**
	 * Set a listener for number pressed events
	 *
	 * @param listener The listener
	 */

	public void setListener(OnNumberPressedListener listener) {
		// A listener must be set before any key is pressed; the click handlers call it without a
		// null check.
		this.listener = listener;
	}

	private class NumericPadListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			NumberKeyView key = (NumberKeyView)v;
			switch (key.getType()) {
				case numeric:
					listener.onNumericPressed(key.getNumericValue(), key.getSecondaryValue(), key
							.getSearchValue());
					break;
				case primary:
					listener.onPrimaryPressed();
					break;
				case secondary:
					listener.onSecondaryPressed();
					break;
			}
		}
	}

	private class NumericLongPressListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			NumberKeyView key = (NumberKeyView)v;
			switch (key.getType()) {
				case numeric:
					listener.onNumericLongPressed(key.getNumericValue(), key.getSecondaryValue(),
							key.getSearchValue());
					// Returning true consumes the long press so a normal click is not also fired.
					return true;
				case secondary:
					listener.onSecondaryLongPressed();
					return true;
			}
			// Primary long presses are not consumed and fall through to normal handling.
			return false;
		}
	}

}
