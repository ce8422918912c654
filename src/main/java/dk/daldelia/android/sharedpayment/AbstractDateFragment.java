/*
 * Base fragment for choosing a payment date with a DatePicker, bounded from today up to the last
 * bank day that BankDayService reports. The date comes from the arguments or getDefaultDate and is
 * raised to now if it is earlier. Each change of the picker writes the date back to the arguments,
 * updates the weekday text, enables the wizard's next button according to isValid and notifies the
 * host activity. The layout comes from the shared payment configuration, and the host must
 * implement OnDateChangedListener and OnNavigationListener.
 */
package dk.daldelia.android.sharedpayment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.util.BankDaysHandler;
import dk.daldelia.android.util.CalendarUtils;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;

public abstract class AbstractDateFragment extends AbstractTaskFragment {

    private final String TAG_DATE_DIVIDERS_ERROR = AbstractDateFragment.class.getName();

    private static final String DATA_DATE = AbstractDateFragment.class.getName() + ".date";
    private static final String DATA_PURE_WIZARD = AbstractDateFragment.class.getName() + ".Purewizard";
    private Calendar date;
    private OnDateChangedListener changedListener;
    private OnNavigationListener navigationListener;
    private NavigationButtonHandling navigationButtons;
    DatePicker datePicker;

    public static interface State {

        public int getLayoutId();
    }

    public static class DefaultState implements State {

        public DefaultState() {
            super();
        }

        @Override
        public int getLayoutId() {
            return R.layout.date_layout;
        }
    }

    public static interface OnDateChangedListener {

        public void onChanged(LocalDate date, boolean valid);
    }

    public static final Bundle newArguments(Date date, boolean pureWizard) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_DATE, CalendarUtils.newCalendar(date));
        bundle.putBoolean(DATA_PURE_WIZARD, pureWizard);
        return bundle;
    }

    public static final Bundle newArguments(Date date) {
        return newArguments(date, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The casts mean that an activity lacking either interface throws ClassCastException on
        // attach.
        changedListener = (AbstractDateFragment.OnDateChangedListener) activity;
        navigationListener = (OnNavigationListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(SharedPaymentConfigurationProvider.getSharedPaymentConfiguration().getWizardDateState().getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        savedState = isCorrectSavedInstanceState(savedState) ? savedState : null;


        // Navigation is built first, because dateChanged below uses navigationButtons in wizard
        // mode.
        initializeNavigation();

        // A date already set on this instance is kept, e.g. when only the views are recreated.
        if (date == null) {
            date = (Calendar) getArguments().getSerializable(DATA_DATE);
            if (date == null)
                date = getDefaultDate();
        }

        Calendar today = Calendar.getInstance();
        // The comparison includes the time of day, so an earlier moment of today is also replaced
        // by the current time.
        if (date.before(today)) {
            date = today;
        }

        datePicker = (DatePicker) getView().findViewById(R.id.datepicker);
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        // Reaches into the picker's internal view tree and a private NumberPicker field to
        // recolour the selection dividers; any failure, such as a different layout, is only logged
        // and the default look stays.
        try {
            LinearLayout llFirst = (LinearLayout) datePicker.getChildAt(0);
            LinearLayout llSecond = (LinearLayout) llFirst.getChildAt(0);
            NumberPicker child;
            for (int i = 0; i < llSecond.getChildCount(); i++) {
                child = (NumberPicker) llSecond.getChildAt(i);
                Field[] pickerFields = NumberPicker.class.getDeclaredFields();
                for (Field pf : pickerFields) {
                    if (pf.getName().equals("mSelectionDivider")) {
                        pf.setAccessible(true);
                        pf.set(child, getResources().getDrawable(R.drawable.datePickerLineColor));
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG_DATE_DIVIDERS_ERROR, "Error finding correct divider element for date picker");
        }

        BankDaysHandler bankDaysHandler = BankDayService.getBankDaysHandler();
        DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Mutates the shared Calendar in place, which dateChanged then stores in the
                // arguments.
                date.set(year, monthOfYear, dayOfMonth);
                dateChanged();
            }
        };

        datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
                dateChangedListener);
        // The minimum lies one second before now, so the current day stays within range.
        datePicker.setMinDate(today.getTimeInMillis() - 1000);
        datePicker.setMaxDate(bankDaysHandler.getLastBankDay().toDate().getTime());

        updateText();

        // Runs once at startup so the listener and the buttons reflect the initial date before the
        // subclass hook runs.
        dateChanged();
        onCreateView(savedState);
    }

    private void dateChanged() {
        getArguments().putSerializable(DATA_DATE, date);
        if (getArguments().getBoolean(DATA_PURE_WIZARD, false)) {
            navigationButtons.getRight().setEnabled(isValid());
        }
        changedListener.onChanged(new LocalDate(date.getTime()), isValid());
        updateText();
    }

    public void resetDate() {
        Calendar d = getDefaultDate();
        // Goes through updateDate so that the picker's listener applies the change through
        // dateChanged.
        datePicker.updateDate(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
    }

    public void reset() {
    }

    protected void initializeNavigation() {
        if (getArguments().getBoolean(DATA_PURE_WIZARD, false)) {
            navigationButtons = NavigationButtonHandling.newWizardStyle(getView(),
                    AbstractDateFragment.this, navigationListener);
        } else {
            navigationButtons = NavigationButtonHandling.newFormStyle(getView(), AbstractDateFragment.this,
                    navigationListener);
        }
    }

    protected abstract void onCreateView(Bundle savedState);

    protected Calendar getDefaultDate() {
        return Calendar.getInstance();
    }

    /**
     * False when no date is set; otherwise BankDaysHandler decides.
     */
    protected boolean isValid() {
        if (date != null) {
            return BankDayService.getBankDaysHandler().isValid(date.getTime());
        }
        return false;

    }

    /**
     * Shows the weekday of the chosen date in the status text, using the shared configuration's
     * formatting.
     */
    private void updateText() {
        TextView status = (TextView) getView().findViewById(R.id.statusText);
        status.setText(MobilebankConfiguration.getInstance().formatWeekday(date.getTime()));
    }
}
