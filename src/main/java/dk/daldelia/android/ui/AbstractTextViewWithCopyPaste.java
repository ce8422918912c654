package dk.daldelia.android.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.R;

/**
 * Abstract class represent the text view which is able to hold additional not
 * visible text (determined by the view). This additional text is used for
 * validation and some other actions.
 * */
public abstract class AbstractTextViewWithCopyPaste extends AppCompatTextView {

	/**
	 * Keys for the Bundle that wraps the superclass state together with the inner text.
	 */
	private final static String DATA_SUPER_STATE = AbstractTextViewWithCopyPaste.class
			.getName() + ".superState";
	private final static String DATA_INNER_TEXT = AbstractTextViewWithCopyPaste.class
			.getName() + ".innerText";

	public interface OnInnerTextChangedListener {
		void textChanged(String currentInnerText);

		void textPasted(String pastedText);
	}
	
	/**
	 * Raw unformatted text; the displayed text is always derived from it through getFormatedText.
	 */
	private final StringBuilder mInnerText = new StringBuilder();

	private OnInnerTextChangedListener onInnerTextChangedListener = null;

	public AbstractTextViewWithCopyPaste(Context context) {
		super(context);
	}

	public AbstractTextViewWithCopyPaste(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractTextViewWithCopyPaste(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Saves the inner text.
	 * 
	 * @see AppCompatTextView#onSaveInstanceState()
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		Bundle data = new Bundle();
		data.putParcelable(DATA_SUPER_STATE, super.onSaveInstanceState());
		data.putString(DATA_INNER_TEXT, getInnerText());
		return data;
	}

	/**
	 * Sets the inner text.
	 * 
	 * @see AppCompatTextView#onRestoreInstanceState(Parcelable)
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle data = (Bundle) state;
			// The superclass receives its own nested state, not the wrapping Bundle.
			super.onRestoreInstanceState(data.getParcelable(DATA_SUPER_STATE));
			deleteInnerText();
			// Restoring goes through addText, so the listener fires and the display is
			// reformatted.
			addText(data.getString(DATA_INNER_TEXT));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	/**
	 * Gets the current inner text.
	 * 
	 * @return the current inner text.
	 */
	public String getInnerText() {
		return mInnerText.toString();
	}

	/**
	 * Adds new text to the old one.
	 * 
	 * @param newText
	 *            text to be added to the tail of the current inner text.
	 */
	public void addText(String newText) {
		// A null argument appends the literal text "null" to the StringBuilder.
		mInnerText.append(newText);
		innerChanged();
	}

	/**
	 * Deletes one character from the tail of the inner text. If the inner text
	 * is not empty.
	 */
	public void deleteChar() {
		if (mInnerText.length() > 0) {
			mInnerText.deleteCharAt(mInnerText.length() - 1);
			innerChanged();
		}
	}

	/**
	 * Delete all characters from the inner text.
	 * 
	 * @return <code>true</code> if inner text has been set empty (it wasn't
	 *         before the method has been invoked); <code>false</code> otherwise
	 *         (no change).
	 */
	private boolean deleteInnerText() {
		// This deletion alone does not notify the listener or refresh the display; callers that
		// need that must call innerChanged.
		if (mInnerText.length() > 0) {
			mInnerText.delete(0, mInnerText.length());
			return true;
		}
		return false;
	}

	/**
	 * Delete all characters from the inner text and, if it was not empty,
	 * notifies the {@link AbstractTextViewWithCopyPaste.OnInnerTextChangedListener}.
	 */
	public void deleteAll() {
		if (deleteInnerText()) {
			innerChanged();
		}
	}

	/**
	 * Sets clears old inner text and sets the new one.
	 * 
	 * @param newInnerText
	 *            text to be inserted into the inner text of this view.
	 */
	public void setInnerText(String newInnerText) {
		// No notification happens between the clear and the add, so the listener sees only the
		// final text.
		deleteInnerText();
		addText(newInnerText);
	}

	/**
	 * Invoked when inner text is changed and takes care of making other changes
	 * required: e.g. call of listeners.
	 */
	private void innerChanged() {
		setText(getFormatedText(mInnerText.toString()));
		if (onInnerTextChangedListener != null) {
			onInnerTextChangedListener.textChanged(mInnerText.toString());
		}
	}

	/**
	 * Gets formatted text to display from given text.
	 * 
	 * @param innerText
	 *            base text to format into the displayed text.
	 * @return formatted text to be displayed for given inner text.
	 */
	abstract String getFormatedText(String innerText);

	/**
	 * Sets the listener to be invoked when the inner text is changed.
	 * 
	 * @param onInnerTextChangedListener
	 *            lister to be invoked when the inner text is changed.
	 */
	public void setOnInnerTextChangedListener(
			OnInnerTextChangedListener onInnerTextChangedListener) {
		this.onInnerTextChangedListener = onInnerTextChangedListener;
	}

	/**
	 * Handle default paste, replace and copy actions. These actions are
	 * handled only on API levels above 11.
	 * 
	 * @param id
	 *            id of the performed action
	 * @return <code>true</code> if the action has been handled.
	 */
	public boolean handleAction(int id) {
		// This check is strictly greater than 11; on older APIs every action falls through and
		// returns false.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			if (id == R.id.action_paste) {
				String textToBePasted = getTextFromClipboard();
				if (!TextUtils.isEmpty(textToBePasted)) {
					addText(textToBePasted);
					if (onInnerTextChangedListener != null) {
						onInnerTextChangedListener.textPasted(getInnerText());
					}
				}
				// Paste counts as handled even when the clipboard gave nothing usable; a toast has
				// already been shown in that case.
				return true;

			}
			if (id == R.id.action_replace) {
				String newText = getTextFromClipboard();
				if (!TextUtils.isEmpty(newText)) {
					setInnerText(newText);
					if (onInnerTextChangedListener != null) {
						onInnerTextChangedListener.textPasted(getInnerText());
					}
				}
				return true;
			}
			if (id == R.id.action_copy) {
				ClipboardManager clipboard = (ClipboardManager) getContext()
						.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the displayed formatted text, not the inner raw text.
                clipboard.setPrimaryClip(ClipData.newPlainText(null,
						getText()));		
				return true;
			}
		}
		return false;
	}

	/**
	 * Get and handle text from clipboard. It works only for APIs above 11.
	 * 
	 * @return handled text copied from the clipboard.
	 */
	private String getTextFromClipboard() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

			ClipboardManager clipboard = (ClipboardManager) getContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			String textToPast = null;

			// Only the first clip item is used.
			if (clipboard.getPrimaryClip() != null
					&& clipboard.getPrimaryClip().getItemCount()!= 0) {
				textToPast = handleTextFromClipboard(clipboard.getPrimaryClip()
						.getItemAt(0).getText());
			}

			// Shows a toast when the clipboard is empty or its content is fully filtered out by
			// handleTextFromClipboard.
			if (TextUtils.isEmpty(textToPast)) {
				DefaultToast.createText(getContext(), getDefaultNoMachingContent(),
						Toast.LENGTH_SHORT).show();
			}

			return textToPast;
		}

		return null;
	}
	
	protected int getDefaultNoMachingContent(){
		return R.string.app_copypaste_noMatchingContent_label_error;
	}

	/**
	 * Handle text from the clipboard and gets the text to paste into this view.
	 * 
	 * @param sequence
	 *            copied sequence of characters from clipboard.
	 * @return handled sequence to be pasted to this view.
	 */
	abstract String handleTextFromClipboard(CharSequence sequence);

}
