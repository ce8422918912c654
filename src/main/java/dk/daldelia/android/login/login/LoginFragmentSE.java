/*
 * Shows the Swedish login screen, where an SSN is typed on a NumericKeyboard into a numeric input
 * widget and the primary key starts the login. The widget's change listener enables the primary
 * key only for valid input and the delete key only for non-empty input, and it scrolls to the
 * bottom when accessibility is on. With a stored username the keys are locked, a masked SSN is
 * shown and login uses the stored value; otherwise login uses what was typed.
 */
package dk.daldelia.android.login.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.android.ui.AbstractNumericInputWidget;

/**
 * Swedish login interface.
 */
public class LoginFragmentSE extends AbstractLoginFragmentSE {
	// Name of elements
	CheckBox mRememberMe = null;
	ScrollView mScrollView =null;
	// Mask for the hidden part of the stored ssn
	private static final String DOTS = "****";

	public static LoginFragmentSE getInstance() {
		return new LoginFragmentSE();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retrieve elements
		View parentView = getView();

		mRememberMe = (CheckBox) parentView.findViewById(R.id.checkBoxRememberMe);
		final AbstractNumericInputWidget ssnWidget = (AbstractNumericInputWidget) parentView.findViewById(R.id.ssnWidget);
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		final NumericKeyboard keyboard = (NumericKeyboard) parentView.findViewById(R.id.numericKeyboard);
		keyboard.getSecondaryButton().setText(R.string.app_delete_action);
		keyboard.getSecondaryButton().setEnabled(false);
		keyboard.getPrimaryButton().setEnabled(false);
		keyboard.setVisibility(View.VISIBLE);

		// Enable login button event
		ssnWidget.setOnInputChangedListener(new AbstractNumericInputWidget.OnInputChangedListener() {

			@Override
			public void inputChanged(String currentInput) {
				final boolean isValid = ssnWidget.isInputValid();
				keyboard.getPrimaryButton().setEnabled(ssnWidget.isInputValid());
				keyboard.getSecondaryButton().setEnabled(currentInput.length() > 0);

				if(isValid) {
					if(AccessibilityHelper.isAccessibilityEnabled(getContext())) {
						mScrollView.smoothScrollTo(0, mScrollView.getHeight());
					}
				}
			}
		});

		// Retrieve stored ssn
		final String username = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, "");

		if (!TextUtils.isEmpty(username)) {
			keyboard.setListener(new AbstractKeyboardListener(ssnWidget) {

				@Override
				public void onPrimaryPressed() {
					// Logs in with the full stored username, not the masked value displayed in the
					// widget.
					startLogin(username);
				}
			});

			String customerName = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.customerName, null);
			TextView vCustomerNameTextView = (TextView) findViewById(R.id.username);
			vCustomerNameTextView.setText(customerName);
			// Put 8 first characters from SSN
			ssnWidget.setValue(username.substring(0, 8) + DOTS);
			keyboard.getSecondaryButton().setEnabled(false);
			// Numeric keys are disabled so the masked value shown cannot be edited.
			keyboard.enableNumericKeys(false);
			mRememberMe.setChecked(true);

			// Hidden but left checked, so isRememberUser reports true for a stored user.
			mRememberMe.setVisibility(View.INVISIBLE);
		} else {
			keyboard.setListener(new AbstractKeyboardListener(ssnWidget) {

				@Override
				public void onPrimaryPressed() {
					startLogin(ssnWidget.getInput());
				}
			});
		}
	}

	@Override
	boolean isRememberUser() {
		// Null-safe: returns false before onActivityCreated has found the checkbox, whereas
		// resetRememberUser below requires it to exist.
		return mRememberMe != null && mRememberMe.isChecked();
	}

	@Override
	void resetRememberUser() {
		mRememberMe.setChecked(false);
	}
}
