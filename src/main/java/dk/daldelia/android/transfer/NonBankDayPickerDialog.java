/*
 * Shows a date picker in a dialog fragment and hands the chosen date to the host activity only
 * through an OK button that is enabled for a bank day, or for today when the caller allows it. The
 * static showDialog methods pass the start time and the today flag as fragment arguments.
 * onCreateDialog builds the picker, onActivityCreated attaches the change listener and the
 * bank-day range, and onResume sets the first button state. The calendar field carries the
 * selection between these callbacks and into saved state.
 */
package dk.daldelia.android.transfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractDialogFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.R;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.util.BankDaysHandler;

import java.util.Calendar;
import java.util.Date;

@Deprecated
public class NonBankDayPickerDialog extends AbstractDialogFragment {

	/**
	 * The host activity must implement this, since onAttach casts the activity to it; the month is
	 * zero-based as DatePicker reports it.
	 */
	public interface OnBankDateSetListener {
		void onDateSet(int year, int monthOfYear, int dayOfMonth);
	}

	/**
	 * The same key holds the initial time in the arguments and the current time in saved state, so
	 * onCreateDialog reads either one with a single key.
	 */
	private static final String DATA_TIME_IN_MILIS = NonBankDayPickerDialog.class.getName() + ".timeInMilis";

	/**
	 * Read only from the arguments, with false as the default when it is absent.
	 */
	private static final String DATA_TODAY_ALWAYS_VALID = NonBankDayPickerDialog.class.getName() + ".todayAlwayValid";
	private OnBankDateSetListener mCallback = null;
	private DatePicker mDatePicker;
	/**
	 * Set once per fragment instance in onCreateDialog, then updated by the change listener,
	 * checked in onResume and stored on save.
	 */
	private Calendar calendar;

	public static void showDialog(FragmentActivity activity, Calendar cal,
			boolean isTodayValid) {

		// Any dialog already under the "dialog" tag is removed in the same transaction, and
		// addToBackStack lets Back pop the new dialog again.
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(
				"dialog");

		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment newFragment = new NonBankDayPickerDialog();
		Bundle data = new Bundle();
		data.putLong(DATA_TIME_IN_MILIS, cal.getTimeInMillis());
		data.putBoolean(DATA_TODAY_ALWAYS_VALID, isTodayValid);
		newFragment.setArguments(data);
		newFragment.show(ft, "dialog");
	}

	/**
	 * Today follows the normal bank-day check here.
	 */
	public static void showDialog(FragmentActivity activity, Calendar cal) {
		showDialog(activity, cal, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		mCallback = (OnBankDateSetListener) activity;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The null check keeps the selection when the dialog is rebuilt on the same fragment
		// instance; otherwise saved state wins over the arguments.
		if (calendar == null) {
			calendar = Calendar.getInstance();
			long miles = (savedInstanceState == null) ? getArguments().getLong(
					DATA_TIME_IN_MILIS) : savedInstanceState.getLong(
					DATA_TIME_IN_MILIS);
			calendar.setTimeInMillis(miles);
		}

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.nonbankday_picker, null);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getActivity());

		dialogBuilder.setView(view);

		dialogBuilder.setTitle(formatWeekday(calendar.getTime()));

		dialogBuilder.setPositiveButton(R.string.app_ok_action,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The month is zero-based, so March arrives as 2.
						onDateSet(mDatePicker.getYear(),
								mDatePicker.getMonth(),
								mDatePicker.getDayOfMonth());
						NonBankDayPickerDialog.this.getDialog().dismiss();
					}

				});

		mDatePicker = (DatePicker) view.findViewById(R.id.datepicker);
		// From Honeycomb on, only spinners are shown, and the hidden calendar grid still gets the
		// locale's first weekday.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mDatePicker.setSpinnersShown(true);
			mDatePicker.setCalendarViewShown(false);
			mDatePicker.getCalendarView().setFirstDayOfWeek(
					Calendar.getInstance().getFirstDayOfWeek());
		}
		return dialogBuilder.create();
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		// use the on date changed listener to check if the date is bank day and
		// disable/enabled the ok buttn in alertdialog
		final BankDaysHandler bankDayHandler = BankDayService
				.getBankDaysHandler();

		DatePicker.OnDateChangedListener lis = new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				calendar.set(year, monthOfYear, dayOfMonth);
				getAlertDialog().setTitle(formatWeekday(calendar.getTime()));
				// The positive button can be null if the dialog has not been shown yet, so the
				// enable step is guarded.
				if (getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null)
					if (DateUtils.isToday(calendar.getTimeInMillis())
							&& getArguments()
									.getBoolean(DATA_TODAY_ALWAYS_VALID, false))
						getAlertDialog().getButton(
								DialogInterface.BUTTON_POSITIVE).setEnabled(
								true);
					else
						getAlertDialog().getButton(
								DialogInterface.BUTTON_POSITIVE).setEnabled(
								bankDayHandler.isValid(year, monthOfYear,
										dayOfMonth));
			}
		};
		// init both moves the picker to the calendar's date and attaches the listener.
		mDatePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), lis);

		// Strictly above Honeycomb, a start date before the first banking day is raised to it, and
		// the picker is bounded by the first banking day and getLastNoneBankDay.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			if (calendar.getTimeInMillis() < bankDayHandler.getFirstBankingDay()
					.toDate().getTime())
				calendar.setTimeInMillis(bankDayHandler.getFirstBankingDay()
						.toDate().getTime());
			mDatePicker.setMinDate(bankDayHandler.getFirstBankingDay()
					.toDate().getTime());
			mDatePicker.setMaxDate(bankDayHandler.getLastNoneBankDay()
					.toDate().getTime());

		}
	}

	@Override
	public void onResume() {
		// DialogFragment shows its dialog in onStart, so the positive button exists by the time
		// this runs.
		super.onResume();
		// enable the ok button only for a valid bank day
		BankDaysHandler bankDaysHandler = BankDayService.getBankDaysHandler();
		// OK starts enabled for a valid bank day, or for today when today is always valid.
		getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
				(DateUtils.isToday(calendar.getTimeInMillis())
						&& getArguments().getBoolean(DATA_TODAY_ALWAYS_VALID, false))
						|| bankDaysHandler.isValid(calendar.getTime()));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current selection rather than the argument, so a recreated dialog reopens on
		// the date the user picked.
		outState.putLong(DATA_TIME_IN_MILIS, calendar.getTimeInMillis());
	}

	private void onDateSet(int year, int monthOfYear, int dayOfMonth) {
		// mCallback is the activity cast in onAttach.
		mCallback.onDateSet(year, monthOfYear, dayOfMonth);
	}

	private AlertDialog getAlertDialog() {
		return (AlertDialog) getDialog();
	}

	private String formatWeekday(Date date) {
		String weekdayString = MobilebankConfiguration.getInstance()
				.formatWeekday(date);
		// Turns "monday" into "Monday" using the default locale; the string needs at least one
		// character for substring(0, 1).
		return weekdayString.substring(0, 1).toUpperCase()
				+ weekdayString.substring(1);
	}
}
