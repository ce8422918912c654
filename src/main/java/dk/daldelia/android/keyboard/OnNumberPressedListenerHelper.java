package dk.daldelia.android.keyboard;

/**
 * A default keyboard button presser listener preventing that action
 * classes have to override all methods
 *
 */
public abstract class OnNumberPressedListenerHelper implements NumericKeyboard.OnNumberPressedListener {
	/**
	 * Every callback is a no-op, so subclasses override only the events they care about.
	 */
	@Override
	public void onNumericPressed(int value, String secondaryValue, String searchValue) {
	}

	@Override
	public void onSecondaryPressed() {
	}

	@Override
	public void onNumericLongPressed(int value, String secondaryValue, String searchValue) {
	}

	@Override
	public void onSecondaryLongPressed() {
	}

	@Override
	public void onPrimaryPressed() {
	}
}
