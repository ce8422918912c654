/*
 * Builds a date page fragment from a Date or from epoch milliseconds; the superclass builds the
 * arguments, and this class adds no view setup of its own.
 */
package dk.daldelia.android.sharedpayment;

import android.os.Bundle;

import java.util.Date;

public class DateFragment extends AbstractDateFragment {

	public static DateFragment newInstance(long date) {
		return newInstance(new Date(date));
	}

	public static DateFragment
		newInstance(Date date) {
		DateFragment dateFragment = new DateFragment();
		final Bundle arguments = newArguments(date);
		dateFragment.setArguments(arguments);
		return dateFragment;
	}

	@Override
	protected void onCreateView(Bundle savedInstanceState) {
	}
}
