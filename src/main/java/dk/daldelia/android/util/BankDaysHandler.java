package dk.daldelia.android.util;

import dk.daldelia.android.model.miscellanious.BankDaysResponse;

import org.joda.time.LocalDate;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Answers bank-day questions from the banking calendar sent by the server: a day is valid for a
 * payment when it is a banking day and not before the first available banking day.
 */
public class BankDaysHandler {

    private final BankDaysResponse bankDays;

    public BankDaysHandler(BankDaysResponse bankDays) {
        this.bankDays = bankDays;
    }

    public boolean isValid(LocalDate date) {
        // With no banking days contains fails first, so a null first banking day is never
        // compared.
        return date != null && getBankingDays().contains(date) && !date.isBefore(getFirstBankingDay());
    }

    public boolean isValid(Date date) {
        // Converted from the Date's fields in the device's time zone.
        return date != null && isValid(LocalDate.fromDateFields(date));
    }

    /**
     * The month is zero-based, as delivered by DatePicker.
     */
    public boolean isValid(int year, int monthOfYear, int dayOfMonth) {
        // E.g. DatePicker's 0 for January becomes month 1.
        return isValid(new LocalDate(year, monthOfYear + 1, dayOfMonth));
    }

    /**
     * The first available banking day, or the earliest banking day when the server gives none.
     */
    public LocalDate getFirstBankingDay() {
        // A server value always wins; with none and no banking days the result is null.
        if (bankDays.getFirstAvailableBankingDay() != null || getBankingDays().isEmpty()) {
            return bankDays.getFirstAvailableBankingDay();
        }
        return Collections.min(getBankingDays());
    }

    /**
     * The latest banking day of the calendar.
     */
    public LocalDate getLastBankDay() {
        // With no banking days this is the first banking day, which may then be null.
        return getBankingDays().isEmpty() ? getFirstBankingDay() : Collections.max(getBankingDays());
    }

    /**
     * The latest non-banking day of the calendar, or the latest banking day when there is none.
     */
    public LocalDate getLastNoneBankDay() {
        List<LocalDate> noneBankingDays = bankDays.getNoneBankingDays();
        return noneBankingDays == null || noneBankingDays.isEmpty() ? getLastBankDay() : Collections.max(noneBankingDays);
    }

    public List<Calendar> getBankingDaysCalendar() {
        return bankDays.getCalendarBankingDays();
    }

    private List<LocalDate> getBankingDays() {
        // A missing list counts as empty.
        return bankDays.getBankingDays() != null ? bankDays.getBankingDays() : Collections.<LocalDate>emptyList();
    }
}
