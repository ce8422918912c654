/*
 * Collects the frequency, the next payment date and an optional last payment date for a regular
 * transfer, and hands them to the hosting activity. In onActivityCreated, setupClickListeners
 * binds the view fields, and updateView then fills them from the arguments set in newInstance.
 * This order matters, because updateView writes to those fields. Clicking a field fetches the
 * regular transfer options from the service and opens the matching picker: a frequency list, a
 * date picker limited to banking days, or a month picker when the frequency is end-of-month.
 * Picker callbacks store the chosen Frequency or Calendar as the field's tag, and validation and
 * the OK button read those tags rather than the text. If hasErrors finds no problem, OK passes the
 * values to Callback.onFrequencyAndDatesSelected with dates in yyyy-MM-dd form.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.Frequency;
import dk.daldelia.android.paymentagreement.model.FrequencyModelList;
import dk.daldelia.android.paymentagreement.model.RegularTransferOptions;
import dk.daldelia.android.paymentagreement.regulartransfer.EndOfMonthPickerDialog;
import dk.daldelia.android.paymentagreement.regulartransfer.FrequencyPickerDialog;
import dk.daldelia.android.paymentagreement.service.RegularTransferService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * This {@link androidx.fragment.app.Fragment} asks the user to set the frequency (required) and
 * an end date (optional) for a Regular Payment.
 */
public class FrequencyFormInputFragment extends AbstractFormInputFragment implements DatePickerDialog.OnDateSetListener,
        FrequencyPickerDialog.FrequencyPickerDialogListener, EndOfMonthPickerDialog.EndOfMonthPickerDialogListener {
    /**
     * Pattern for the dates received in the arguments, for the banking days returned by the
     * service and for the dates passed to Callback; mServerDateFormat parses and formats with it.
     */
    public static final String DATE_FORMAT_SERVER = "yyyy-MM-dd";
    /**
     * Month and four-digit year joined by the configured separator, e.g. "03-2024" with "-".
     */
    public static final String DATE_FORMAT_END_OF_MONTH = "MM"+ MobilebankConfiguration.getInstance().getDateSeparator()+"yyyy";
    /**
     * Frequency id that switches both date fields to the month picker and to month-year display
     * instead of a full date.
     */
    public static final String END_OF_MONTH = "MONTHLY_ULTIMO";

    /**
     * Each dialog tag is also the key that loadOptionsAndShowDialogue switches on. The date-picker
     * tags come back through view.getTag() in onDateSet, and the end-of-month tags through the tag
     * parameter of endOfMonthSelected.
     */
    private static final String DIALOGUE_FREQUENCYPICKER = "DIALOGUE_FREQUENCYPICKER";
    private static final String DIALOGUE_NEXTPAYMENT_DATEPICKER = "DIALOGUE_NEXTPAYMENT_DATEPICKER";
    private static final String DIALOGUE_LASTPAYMENT_DATEPICKER = "DIALOGUE_LASTPAYMENT_DATEPICKER";
    private static final String DIALOGUE_NEXTPAYMENT_ENDOFMONTHPICKER = "DIALOGUE_NEXTPAYMENT_ENDOFMONTHPICKER";
    private static final String DIALOGUE_LASTPAYMENT_ENDOFMONTHPICKER = "DIALOGUE_LASTPAYMENT_ENDOFMONTHPICKER";

    /**
     * Argument keys are prefixed with the class name, so they cannot clash with keys the
     * superclass puts in the same Bundle.
     */
    private static final String DATA_FREQUENCY = FrequencyFormInputFragment.class
            .getName() + "DATA_FREQUENCY";
    private static final String DATA_NEXTPAYMENT = FrequencyFormInputFragment.class
            .getName() + "DATA_NEXTPAYMENT";
    private static final String DATA_LASTPAYMENT = FrequencyFormInputFragment.class
            .getName() + "DATA_LASTPAYMENT";

    private TableRow mLastPaymentRow;
    private EditText mFrequencyView;
    private EditText mNextPaymentView;
    private EditText mLastPaymentView;
    private CheckBox mIsLastPaymentCheckbox;
    /**
     * Filled by the first successful frequency load and then kept; updateView uses it to replace a
     * passed Frequency with the list entry of the same id.
     */
    private ArrayList<FrequencyModelList> mFrequencies;
    /**
     * Read once in onActivityCreated; it decides whether the click handlers detach themselves
     * after use.
     */
    private boolean mTouchExplorationEnabled;

    /**
     * Format of the dates exchanged with the backend
     */
    private SimpleDateFormat mServerDateFormat;
    /**
     * The hosting activity, cast in onAttach; a host that does not implement Callback fails with a
     * ClassCastException there.
     */
    private Callback mListener;

    /**
     * Values are stored as arguments so they survive recreation. Dates are expected as yyyy-MM-dd,
     * and a null or empty last date leaves the end-date row hidden and its box unchecked.
     */
    public static FrequencyFormInputFragment newInstance(final Frequency frequencyData, final String nextPaymentDate,
                                                         final String lastPaymentDate) {
        final FrequencyFormInputFragment fragment = new FrequencyFormInputFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(DATA_FREQUENCY, frequencyData);
        arguments.putString(DATA_NEXTPAYMENT, nextPaymentDate);
        arguments.putString(DATA_LASTPAYMENT, lastPaymentDate);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mListener = (Callback) activity;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be created before updateView, because getCalendarFromString parses the argument
        // dates with it.
        mServerDateFormat = new SimpleDateFormat(DATE_FORMAT_SERVER);
        setupBottomToolbar();
        setupClickListeners();
        // getFrequency prefers a frequency already set as the view's tag over the argument, so a
        // restored selection wins over the initial value.
        updateView(getFrequency(), getNextPaymentDate(), getLastPaymentDate());
        //check if the frequencyPickerDialog was open and recreates it
        DialogFragment frequencyPickerDialog = (DialogFragment) getFragmentManager().findFragmentByTag(DIALOGUE_FREQUENCYPICKER);
        if(frequencyPickerDialog != null) {
            // The old dialog is removed before a new one is shown, so only one frequency picker
            // sits under this tag, and the new one gets this fragment instance as its listener.
            getFragmentManager().beginTransaction().remove(frequencyPickerDialog).commit();
            showFrequencyPicker(mFrequencies);
        }
        //check whether touch exploration is enabled
        AccessibilityManager mgr = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // When touch exploration is on, each picker's click handler removes itself after one use.
        // The picker callbacks then call setupClickListeners again to restore them, which stops
        // repeated activations from opening several dialogs.
        mTouchExplorationEnabled = mgr.isTouchExplorationEnabled();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_frequency_fragment, container, false);
    }

    @Override
    public int getTitle() {
        return R.string.payment_agreements_frequency_title;
    }

    @Override
    public void frequencySelected(final Frequency selectedFrequency) {
        mFrequencyView.setText(selectedFrequency.getLabel());
        // The tag carries the Frequency object that hasErrors, the OK button and the date click
        // handlers read. Dates already entered are not reformatted when the frequency changes.
        mFrequencyView.setTag(selectedFrequency);
        setupClickListeners();
    }

    @Override
    public void frequencyPickerCancelled() {
        setupClickListeners();
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        //date picked - update UI and data
        Calendar selectedDate = Calendar.getInstance();
        // Calendar.getInstance keeps the current time of day and only the date fields are
        // replaced. The month is zero-based, as Calendar.set expects.
        selectedDate.set(year, monthOfYear, dayOfMonth);
        // The tag compared here is the one given to show() in showDatePicker, so it tells which
        // field the picked date belongs to.
        switch (view.getTag()) {
            case DIALOGUE_NEXTPAYMENT_DATEPICKER:
                setViewDate(mNextPaymentView, selectedDate, null);
                break;
            case DIALOGUE_LASTPAYMENT_DATEPICKER:
                setViewDate(mLastPaymentView, selectedDate, null);
                break;
            default: // nothing to do
                break;

        }
        setupClickListeners();
    }

    @Override
    public void endOfMonthSelected(int selectedMonth, int selectedYear, final String tag) {
        Calendar selectedDate = Calendar.getInstance();
        // Day 1 of the chosen month is stored. For example, selectedMonth 2 and selectedYear 2024
        // give March 1, 2024, shown as "03-2024" with a "-" separator and sent as "2024-03-01" on
        // OK.
        selectedDate.set(selectedYear,selectedMonth,1);
        switch(tag){
            case DIALOGUE_NEXTPAYMENT_ENDOFMONTHPICKER:
                setViewDate(mNextPaymentView, selectedDate,DATE_FORMAT_END_OF_MONTH);
                break;
            case DIALOGUE_LASTPAYMENT_ENDOFMONTHPICKER:
                setViewDate(mLastPaymentView, selectedDate,DATE_FORMAT_END_OF_MONTH);
                break;
            default: // Nothing to do
                break;
        }
        setupClickListeners();
    }

    @Override
    public void endOfMonthPickerCancelled() {
        setupClickListeners();
    }

    /**
     * Both date fields switch to month-year display only when the given frequency has the
     * end-of-month id. Dates that fail to parse fall back to the current date through
     * getCalendarFromString.
     */
    public void updateView(final Frequency selectedFrequency, final String nextPaymentDate, final String lastPaymentDate) {
        String dateFormat = null;
        if (selectedFrequency != null) {
            if (mFrequencies != null) {
                // The loop does not stop at the first match; if several entries share the id, the
                // last one ends up in the view.
                for (FrequencyModelList frequencyModel : mFrequencies) {
                    if (frequencyModel.getFrequency().getId().equals(selectedFrequency.getId())) {
                        mFrequencyView.setText(frequencyModel.getFrequency().getLabel());
                        mFrequencyView.setTag(frequencyModel.getFrequency());
                    }
                }
            } else {
                mFrequencyView.setText(selectedFrequency.getLabel());
                mFrequencyView.setTag(selectedFrequency);
            }
            if(selectedFrequency.getId().equals(END_OF_MONTH)){
                dateFormat = DATE_FORMAT_END_OF_MONTH;
            }
        }
        if (!TextUtils.isEmpty(nextPaymentDate)) {

            setViewDate(mNextPaymentView, getCalendarFromString(nextPaymentDate), dateFormat);
        }
        if (!TextUtils.isEmpty(lastPaymentDate)) {
            setViewDate(mLastPaymentView, getCalendarFromString(lastPaymentDate), dateFormat);
            // A stored last payment date means the user chose an end date, so the box is checked
            // and the row is shown; otherwise both are cleared.
            enableEndDate(true);
        } else {
            enableEndDate(false);
        }
    }

    private void showFrequencyPicker(ArrayList<FrequencyModelList> frequencies) {
        // The current frequency is passed along with the list so the picker can start on the
        // existing choice.
        FrequencyPickerDialog.newInstance(frequencies, getFrequency(), this).show(
                getFragmentManager(), DIALOGUE_FREQUENCYPICKER);
    }

    /**
     * The picker opens on the date already stored in the field's tag, or on today if there is
     * none. Only the given banking days can be selected.
     */
    private void showDatePicker(Calendar[] bankingDays, final String tag) {
        //show date picker - and populate with banking days from the backend
        Calendar initialyCalender;
        if (tag.equals(DIALOGUE_NEXTPAYMENT_DATEPICKER) && mNextPaymentView.getTag() != null) {
            initialyCalender = (Calendar) mNextPaymentView.getTag();
        } else if (tag.equals(DIALOGUE_LASTPAYMENT_DATEPICKER) && mLastPaymentView.getTag() != null) {
            initialyCalender = (Calendar) mLastPaymentView.getTag();
        } else {
            initialyCalender = Calendar.getInstance();
        }
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                initialyCalender.get(Calendar.YEAR),
                initialyCalender.get(Calendar.MONTH),
                initialyCalender.get(Calendar.DAY_OF_MONTH)
        );
        dpd.setSelectableDays(bankingDays);
        dpd.setOkText(R.string.app_ok_action);
        dpd.setCancelText(R.string.app_cancel_action);
        // Shown on the activity's fragment manager under its own tag, so the dialog is not found
        // by the recreation check in onActivityCreated.
        dpd.show(getActivity().getSupportFragmentManager(), tag);
    }

    private void showEndOfMonthPicker(ArrayList<String> bankingdays, final String tag){
        // Month and year stay empty when the field has no stored date, so the picker gets no
        // starting month.
        String month = "";
        String year ="";

        switch(tag){
            case DIALOGUE_NEXTPAYMENT_ENDOFMONTHPICKER:
                // Empty month and year are passed when nothing has been chosen yet, e.g. a date in May
                // 2024 gives month "05" and year "2024".
                if(mNextPaymentView.getTag() != null){
                    Date nextDate = ((Calendar) mNextPaymentView.getTag()).getTime();
                    month = new SimpleDateFormat("MM").format(nextDate);
                    year = new SimpleDateFormat("yyyy").format(nextDate);
                }
                break;
            case DIALOGUE_LASTPAYMENT_ENDOFMONTHPICKER:
                if(mLastPaymentView.getTag() != null){
                    Date lastDate = ((Calendar) mLastPaymentView.getTag()).getTime();
                    month = new SimpleDateFormat("MM").format(lastDate);
                    year = new SimpleDateFormat("yyyy").format(lastDate);
                }
                break;
            default: //do nothing
                break;
        }

        // Unlike the date picker, this dialog is shown on the fragment's own fragment manager.
        EndOfMonthPickerDialog.newInstance(bankingdays,month,year,tag,this).show(
                getFragmentManager(), tag);
    }

    /**
     * With a null format the configured app-wide date format is used; otherwise the given pattern
     * is used. The tag keeps the full Calendar, which is what validation and submission read.
     */
    private void setViewDate(final EditText view, final Calendar date,String dateFormat) {
        if(dateFormat == null){
            view.setText(MobilebankConfiguration.getInstance().formatDate(date.getTime()));
        } else {
            SimpleDateFormat mDateFormat = new SimpleDateFormat(dateFormat);
            view.setText(mDateFormat.format(date.getTime()));
        }
        view.setTag(date);
    }

    /**
     * En-/Disable the last payment date depending on the setting
     *
     * @param shouldEnable true to show the last payment date row
     */
    private void enableEndDate(final boolean shouldEnable) {
        // The checkbox and the row visibility are always set together. Hiding the row does not
        // clear the last payment tag; the OK handler ignores the tag while the box is unchecked.
        if (shouldEnable) {
            mIsLastPaymentCheckbox.setChecked(true);
            mLastPaymentRow.setVisibility(View.VISIBLE);
        } else {
            mIsLastPaymentCheckbox.setChecked(false);
            mLastPaymentRow.setVisibility(View.GONE);
        }
    }

    private Frequency getFrequency() {
        // Also (re)binds mFrequencyView, since this can run before setupClickListeners has
        // assigned it. The argument may be null when no frequency was preset.
        mFrequencyView = (EditText) findViewById(R.id.reqularTransfer_frequency);
        return (Frequency) (mFrequencyView.getTag() == null ?
                getArguments().getSerializable(DATA_FREQUENCY) :
                mFrequencyView.getTag());
    }

    /**
     * This and getLastPaymentDate always return the values the fragment was created with, not what
     * the user has picked since.
     */
    private String getNextPaymentDate() {
        return getArguments().getString(DATA_NEXTPAYMENT);
    }

    private String getLastPaymentDate() {
        return getArguments().getString(DATA_LASTPAYMENT);
    }

    private void loadOptionsAndShowDialogue(final String dialogueTag) {
        // A click while a request is still running is dropped, so one tap does not start two
        // fetches or open two dialogs.
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();
        // Options are fetched again on every click; only the frequency list is kept afterwards, in
        // mFrequencies.
        RegularTransferService.getRegularTransferOptions(new AbstractResponseListener<RegularTransferOptions>(this) {
            // Per-request flag telling done whether a picker was opened; null options leave it
            // false.
            private boolean mDialogueShown;

            @Override
            public void success(RegularTransferOptions regularTransferOptions) {
                if (regularTransferOptions != null) {
                    mDialogueShown = true;
                    switch (dialogueTag) {
                        case DIALOGUE_FREQUENCYPICKER:
                            // Kept for updateView and for recreating the picker in
                            // onActivityCreated.
                            mFrequencies = regularTransferOptions.getFrequencyModelList();
                            showFrequencyPicker(mFrequencies);
                            break;
                        case DIALOGUE_NEXTPAYMENT_DATEPICKER:
                            showDatePicker(getBankingDays(regularTransferOptions), dialogueTag);
                            break;
                        case DIALOGUE_LASTPAYMENT_DATEPICKER:
                            showDatePicker(getBankingDays(regularTransferOptions), dialogueTag);
                            break;
                        case DIALOGUE_NEXTPAYMENT_ENDOFMONTHPICKER:
                            showEndOfMonthPicker(regularTransferOptions.getBankingDaysModel().getBankingDays(),dialogueTag);
                            break;
                        case DIALOGUE_LASTPAYMENT_ENDOFMONTHPICKER:
                            showEndOfMonthPicker(regularTransferOptions.getBankingDaysModel().getBankingDays(),dialogueTag);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void done() {
                // Ends the progress state started before the request, which also lets the
                // isRunning guard accept the next click.
                stopAndHideProgressIndicator();
                // Without a dialog no picker callback restores the click listeners.
                if (!mDialogueShown && mTouchExplorationEnabled) {
                    setupClickListeners();
                }
            }
        });
    }

    private Calendar[] getBankingDays(RegularTransferOptions regularTransferOptions) {
        // The array has one slot per banking-day string, filled in list order. An entry that fails
        // to parse becomes the current date.
        Calendar[] bankingDays = new Calendar[regularTransferOptions.getBankingDaysModel().getBankingDays().size()];
        int i = 0;
        for (String date : regularTransferOptions.getBankingDaysModel().getBankingDays()) {
            bankingDays[i] = getCalendarFromString(date);
            i++;
        }
        return bankingDays;
    }

    private Calendar getCalendarFromString(final String dateAsText) {
        final Calendar calendar = Calendar.getInstance();
        try {
            // On a ParseException the calendar keeps the current date and time and the error is
            // only logged, so callers always get a non-null Calendar.
            Date date = mServerDateFormat.parse(dateAsText);
            calendar.setTime(date);
        } catch (ParseException e) {
            Log.d("Error converting date", e.toString());
        }
        return calendar;
    }

    /**
     * Using the ToolBar found in the XML - doing all the setup here.
     */
    private void setupBottomToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);

        toolbar.setVisibility(View.VISIBLE);
        toolbar.inflateMenu(R.menu.payment_agreement_regulartransfer_frequency_bottom_toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                final int itemId = menuItem.getItemId();
                // hasErrors also marks the faulty fields and moves focus to the first one. Other
                // menu items, and OK with errors, are consumed with no further action.
                if (itemId == R.id.action_ok && !hasErrors()) {
                    // An empty string stands for a missing date, both here and for the last
                    // payment date below.
                    String nextPaymentDate = mNextPaymentView.getTag() == null ? "" :
                            mServerDateFormat.format(((Calendar) mNextPaymentView.getTag()).getTime());
                    // The last date is sent only when the box is checked and a date is stored;
                    // otherwise the receiver gets "".
                    String lastPaymentDate = mLastPaymentView.getTag() != null && mIsLastPaymentCheckbox.isChecked() ? mServerDateFormat.format(((Calendar) mLastPaymentView.getTag()).getTime()) : "";
                    mListener.onFrequencyAndDatesSelected((Frequency) mFrequencyView.getTag(),
                            nextPaymentDate, lastPaymentDate);
                }
                return true;
            }
        });
    }

    /**
     * Binds every view field and handler again. The picker callbacks call it after each use, which
     * re-attaches handlers that touch exploration mode removed.
     */
    public void setupClickListeners() {
        //Frequency
        mFrequencyView = (EditText) findViewById(R.id.reqularTransfer_frequency);
        mFrequencyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                //Error-Handling
                removeError(mFrequencyView);

                //pick a frequency
                loadOptionsAndShowDialogue(DIALOGUE_FREQUENCYPICKER);
                if(mFrequencyView !=null && mTouchExplorationEnabled){
                    mFrequencyView.setOnClickListener(null);
                }
            }
        });

        //NextPayment
        mNextPaymentView = (EditText) findViewById(R.id.reqularTransfer_nextPayment);
        mNextPaymentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                //Error-Handling
                removeError(mNextPaymentView);

                //pick a date
                mFrequencyView = (EditText) findViewById(R.id.reqularTransfer_frequency);
                // A frequency with the end-of-month id opens the month picker; with no frequency
                // yet, the day picker opens.
                if(mFrequencyView.getTag()!=null && ((Frequency)mFrequencyView.getTag()).getId().equals(END_OF_MONTH)){
                    loadOptionsAndShowDialogue(DIALOGUE_NEXTPAYMENT_ENDOFMONTHPICKER);
                } else {
                    loadOptionsAndShowDialogue(DIALOGUE_NEXTPAYMENT_DATEPICKER);
                }
                if(mNextPaymentView !=null && mTouchExplorationEnabled){
                    mNextPaymentView.setOnClickListener(null);
                }
            }
        });

        // Bound here rather than in onCreateView, because enableEndDate, called from updateView,
        // needs it after this method has run.
        mLastPaymentRow = (TableRow) findViewById(R.id.reqularTransfer_lastPayment_row);

        //LastPayment Checkbox
        mIsLastPaymentCheckbox = (CheckBox) findViewById(R.id.reqularTransfer_setEndDate);
        mIsLastPaymentCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                //Error-Handling
                removeError(mLastPaymentView);
                // The checkbox state decides row visibility; unchecking keeps any chosen date, so
                // rechecking shows it again.
                enableEndDate(mIsLastPaymentCheckbox.isChecked());
            }
        });

        //LastPayment
        mLastPaymentView = (EditText) findViewById(R.id.reqularTransfer_lastPayment);
        mLastPaymentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                //Error-Handling
                removeError(mLastPaymentView);

                mFrequencyView = (EditText) findViewById(R.id.reqularTransfer_frequency);
                if(mFrequencyView.getTag()!=null && ((Frequency)mFrequencyView.getTag()).getId().equals(END_OF_MONTH)){
                    loadOptionsAndShowDialogue(DIALOGUE_LASTPAYMENT_ENDOFMONTHPICKER);
                } else {
                    //pick a date
                    loadOptionsAndShowDialogue(DIALOGUE_LASTPAYMENT_DATEPICKER);
                }
                if(mLastPaymentView !=null && mTouchExplorationEnabled){
                    mLastPaymentView.setOnClickListener(null);
                }
            }
        });
    }

    /**
     * Checks for errors related to what data has been entered in the form
     *
     * @return true if any errors
     */
    public boolean hasErrors() {
        // Errors from an earlier check are cleared first, so only current problems are marked.
        removeAllErrors();

        final Frequency selectedFrequency = (Frequency) mFrequencyView.getTag();
        final Calendar nextPayment = (Calendar) mNextPaymentView.getTag();
        final Calendar lastPayment = (Calendar) mLastPaymentView.getTag();
        // Holds the first field that has an error, in the order frequency, next date, last date;
        // every failing field still gets its message.
        EditText errorView = null;

        if (selectedFrequency == null) {
            // For example, with no frequency and no next date both fields get messages, but
            // errorView stays the frequency field.
            errorView = registerError(mFrequencyView.getId(), errorView, R.string.payment_agreements_frequency_error);
        }

        if (nextPayment == null) {
            errorView = registerError(mNextPaymentView.getId(), errorView, R.string.payment_agreements_frequency_nextPaymentDate_error);
        }

        if (nextPayment != null && mIsLastPaymentCheckbox.isChecked() && lastPayment != null) { // have both nextPayment and endDate
            // Only a last date strictly before the next date is an error; the same day for both
            // passes.
            if (nextPayment.getTimeInMillis() > lastPayment.getTimeInMillis()) {
                errorView = registerError(mLastPaymentView.getId(), errorView, R.string.payment_agreements_regulartransfer_datepicker_negativeRange_error);
            }
        }
        if (errorView != null) {
            showError(errorView);
        }
        return errorView != null;
    }

    private EditText registerError(final int editTextResId, final EditText errorView, final int messageResId) {
        final EditText errorEditView = setErrorOnTextView(editTextResId, messageResId);
        // Keeps the earlier errorView when one is already set, so the first error found is the one
        // that gets focus.
        return errorView == null ? errorEditView : errorView;
    }

    private EditText setErrorOnTextView(final int viewResourceId, final int messageResId) {
        final EditText editText = (EditText) getView().findViewById(viewResourceId);
        // Each marked field takes focus in turn, which leaves focus on the last one; showError
        // then moves it back to the first.
        editText.requestFocus();
        editText.setError(getString(messageResId));
        return editText;
    }

    private void showError(final EditText errorView) {
        // Turned on only for the requestFocus call and off again afterwards, so the field takes
        // focus here but is left not focusable in touch mode.
        errorView.setFocusableInTouchMode(true);
        errorView.requestFocus();
        errorView.setFocusableInTouchMode(false);
    }

    private void removeAllErrors() {
        mFrequencyView.setError(null);
        mNextPaymentView.setError(null);
        mLastPaymentView.setError(null);

        mFrequencyView.clearFocus();
        mNextPaymentView.clearFocus();
        mLastPaymentView.clearFocus();
    }

    private void removeError(final EditText editText) {
        editText.setError(null);
        // Clears the message and focus of one field when the user starts editing it again.
        editText.clearFocus();
    }

    /**
     * The host must implement this. Dates arrive as yyyy-MM-dd strings, or "" when not set; an
     * end-of-month date is the first of its month.
     */
    public interface Callback extends AbstractFormInputFragment.Callback {
        void onFrequencyAndDatesSelected(Frequency frequency, String nextPaymentDate, String lastPaymentDate);
    }

}
