/*
 * Shows a two-column picker of month and year for choosing the last day of a month, built from the
 * arguments bundle that newInstance fills. The banking-day strings set the range of the year
 * column: the first four characters of the first and last entries give the start and end years.
 * The month column starts at the month argument, or at the current month when that argument is
 * empty. The year column starts at the matching year label, or at the first one. OK passes the
 * zero-based month, the chosen year as a number and the dialogue tag to the listener, while Cancel
 * only notifies it.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.NumberPicker;

import dk.daldelia.android.AbstractDialogFragment;
import dk.daldelia.android.paymentagreement.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The <class>EndOfMonthPickerDialog</class> is used for selection of last day on month.
 */
@SuppressWarnings({"PMD.MethodNamingConventions", "PMD.FieldNamingConventions"})
public class EndOfMonthPickerDialog extends AbstractDialogFragment {
    // Each argument key is prefixed with the package name, which keeps the four keys apart from
    // other entries in the same bundle.
    private static final String ARGUMENT_LIST = EndOfMonthPickerDialog.class.getPackage().getName() + ".ARGUMENT_LIST";
    private static final String ARGUMENT_MONTH_INDEX = EndOfMonthPickerDialog.class.getPackage().getName() + ".ARGUMENT_MONTH_INDEX";
    private static final String ARGUMENT_YEAR_INDEX = EndOfMonthPickerDialog.class.getPackage().getName() + ".ARGUMENT_YEAR_INDEX";
    private static final String DIALOGUE_TAG = EndOfMonthPickerDialog.class.getPackage().getName() + ".DIALOGUE_TAG";

    // endOfMonthSelected receives the zero-based month position from the picker, the four-digit
    // year as an int and the tag that was given to newInstance.
    public interface EndOfMonthPickerDialogListener {
        void endOfMonthSelected(int selectedMonth, int selectedYear, String dialogueTag);
        void endOfMonthPickerCancelled();
    }

    // A reference to listener.
    private EndOfMonthPickerDialogListener mListener;

    // existingBankingDays needs at least one entry whose first four characters are digits, since
    // getYears parses them. selectedMonth is one-based text, so "3" selects the third month.
    // selectedYear is compared with the four-digit year labels.
    public static EndOfMonthPickerDialog newInstance (ArrayList<String> existingBankingDays, String selectedMonth, String selectedYear, String dialogueTag, EndOfMonthPickerDialogListener listener) {
        EndOfMonthPickerDialog dialog = new EndOfMonthPickerDialog();
        // The listener is held in a field, not in the arguments; the instance is kept across a
        // turn of the phone, and a dialog recreated without it skips the callback.
        dialog.mListener = listener;
        dialog.setArguments(new Bundle());

        // ArrayList is Serializable, so the whole list goes into the bundle under one key.
        dialog.getArguments().putSerializable(ARGUMENT_LIST, existingBankingDays);
        dialog.getArguments().putString(ARGUMENT_MONTH_INDEX, selectedMonth);
        dialog.getArguments().putString(ARGUMENT_YEAR_INDEX, selectedYear);
        dialog.getArguments().putString(DIALOGUE_TAG, dialogueTag);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);
        ArrayList<String> existingBankingDays = getBankingDays();

        // The view is inflated against the main content frame only for its layout parameters;
        // false leaves it unattached so that setView can hand it to the AlertDialog.
        View dialogueView = getActivity().getLayoutInflater()
                .inflate(R.layout.end_of_month_picker_dialog, getTaskActivity().getMainContentFrame(), false);
        final NumberPicker monthPicker = (NumberPicker) dialogueView.findViewById(R.id.monthPicker);
        List<String> months = Arrays.asList(getMonths());
        // Positions 0 to 11 map one-to-one onto the month names from getMonths.
        monthPicker.setMaxValue(months.size() - 1);
        monthPicker.setMinValue(0);
        monthPicker.setDisplayedValues(months.toArray(new String[0]));
        // Calendar.MONTH is already zero-based like the picker, so the current month is used
        // unshifted. Only the argument path subtracts one in getSelectedMonth, where "3" gives
        // position 2.
        monthPicker.setValue(TextUtils.isEmpty(getArguments().getString(ARGUMENT_MONTH_INDEX)) ?
                Calendar.getInstance().get(Calendar.MONTH) : getSelectedMonth());

        // Years span from the first to the last available banking day.
        final NumberPicker yearPicker = (NumberPicker) dialogueView.findViewById(R.id.yearPicker);
        List<String> years = Arrays.asList(getYears(existingBankingDays));
        yearPicker.setMaxValue(years.size() - 1);
        yearPicker.setMinValue(0);
        yearPicker.setDisplayedValues(years.toArray(new String[0]));
        // A null year argument, or a year not among the labels, leaves the column on its first
        // year.
        yearPicker.setValue(getYearIndex(years, getSelectedYear()));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getContext().getResources().getString(R.string.payment_agreements_endOfMonth_title));
        builder.setView(dialogueView);

        builder.setNegativeButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.endOfMonthPickerCancelled();
                }
            }
        });

        builder.setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    // The picker value is only a position, so the label at that position is parsed
                    // to get the year itself.
                    mListener.endOfMonthSelected(monthPicker.getValue(),
                            Integer.valueOf(yearPicker.getDisplayedValues()[yearPicker.getValue()]),
                            getDialogueTag());
                }
            }
        });

        return builder.create();
    }

    // Takes the first twelve names of DateFormatSymbols for the default locale. getMonths also
    // returns a thirteenth entry, empty for twelve-month calendars, and the loop leaves it out.
    private String[] getMonths() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            list.add(new DateFormatSymbols().getMonths()[i]);
        }
        return list.toArray(new String[list.size()]);
    }

    // Only the first and last entries are read, so the order of the list decides the span. If the
    // first starts with year N and the last with N+2, the result is the three labels N, N+1 and
    // N+2.
    private String[] getYears(ArrayList<String> existingBankingDays) {
        ArrayList<String> list = new ArrayList<>();

        int startYear = Integer.valueOf(existingBankingDays.get(0).substring(0, 4));
        int endYear = Integer.valueOf(existingBankingDays.get(existingBankingDays.size() - 1).substring(0, 4));

        for (int i = startYear; i <= endYear; i++) {
            list.add(Integer.toString(i));
        }
        return list.toArray(new String[list.size()]);
    }

    // Every label is scanned and the last match is kept; year labels are unique, so that is the
    // only match. The result is 0 when the year is null or not found.
    private int getYearIndex(List<String> years, String yearOfSelectedDate) {
        int index = 0;

        if (yearOfSelectedDate != null) {
            for (int i = 0; i < years.size(); i++) {
                if (years.get(i).substring(0, 4).equals(yearOfSelectedDate)) {
                    index = i;
                }
            }
        }
        return index;
    }

    private int getSelectedMonth() {
        // The month argument is one-based, the picker is zero-based
        return getArguments().getString(ARGUMENT_MONTH_INDEX) == "" ?
                0 : Integer.valueOf(getArguments().getString(ARGUMENT_MONTH_INDEX)) - 1;
    }

    // Returns the raw string, which is null when no year was put into the arguments.
    private String getSelectedYear() {
        return  getArguments().getString(ARGUMENT_YEAR_INDEX);
    }

    private String getDialogueTag() {
        return getArguments().getString(DIALOGUE_TAG);
    }

    // The unchecked cast matches what newInstance stored under ARGUMENT_LIST.
    @SuppressWarnings("unchecked")
    private ArrayList<String> getBankingDays() {
        return (ArrayList<String>) getArguments().getSerializable(ARGUMENT_LIST);
    }
}
