/*
 * A wizard text page for a message. The text and hint arguments come from the superclass, and this
 * class adds a single-line flag and a max length. On the last page, it hides the secondary button
 * and relabels the primary one as OK. In single-line mode, each edit is mirrored into the status
 * text, and an empty text resets the status text. isValid always returns true, so any text,
 * including an empty one, is accepted.
 */
package dk.daldelia.android.sharedpayment;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;

import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

public class MessageFragment extends AbstractTextFragment {

	protected OnNavigationListener navigationListener = null;

	private final static String DATA_SINGLE_LINE = MessageFragment.class.getName() + ".SingleLine"; //$NON-NLS-1$
	private final static String DATA_MAX_LENGTH = MessageFragment.class.getName() + ".MaxLength"; //$NON-NLS-1$
	private boolean mIsSingleLine;

	public static Bundle newArguments(String message, String hint, int maxLength, boolean isSingleLine) {
		final Bundle arguments = newArguments(message, hint);
		arguments.putBoolean(DATA_SINGLE_LINE, isSingleLine);
		arguments.putInt(DATA_MAX_LENGTH, maxLength);
		return arguments;
	}

	public static MessageFragment newInstance(String message, String hint, int maxLength, boolean isSingleLine) {
		MessageFragment messageFragment = new MessageFragment();
		messageFragment.setArguments(newArguments(message, hint, maxLength, isSingleLine));
		return messageFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnNavigationListener, or this cast throws
		// ClassCastException.
		this.navigationListener = (OnNavigationListener) activity;
	}

	@Override
	protected boolean isValid() {
		return true;
	}

	@Override
	protected void changed() {
		// Only single-line mode mirrors the typed text into the status line.
		if (mIsSingleLine) {
			final String messageValue = getEditText().getText()
				.toString();
			if (messageValue.length() != 0) {
				getStatusText().setText(messageValue);
			} else {
				resetStatusText();
			}
		}
	}

	@Override
	protected void onCreateView(Bundle savedInstanceState) {
		if (this.navigationListener.isLastPage(this)) {
			getSecondaryButton().setVisibility(View.INVISIBLE);
			getPrimaryButton().setText(R.string.app_ok_action);
		}

		// If the arguments carry no max length, getInt yields 0, which cuts the text to empty.
		final int maxLength = getArguments().getInt(DATA_MAX_LENGTH);
		setMaxLength(maxLength);

		mIsSingleLine = getArguments().getBoolean(DATA_SINGLE_LINE);
		getEditText().setSingleLine(mIsSingleLine);
		getEditText().setSelection(getEditText().getText()
			.length());

		// if the argument max length is less than the length of the value, truncate the value.
		if (maxLength < getEditText().getText()
			.length()) {
			// For example, a max length of 5 turns "Hello world" into "Hello".
			getEditText().setText(getEditText().getText()
				.subSequence(0, maxLength));
		}

	}

	public void setMaxLength(int recipientMessageMaxLength) {
		// Replaces any existing filters with a single length filter.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(recipientMessageMaxLength);
		getEditText().setFilters(filterArray);
	}

}
