/*
 * Banking-day data from the REST API: banking and non-banking dates, the first available banking
 * day, and a lazily built Calendar copy of the banking days.
 */
package dk.daldelia.android.model.miscellanious;

import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

public class BankDaysResponse implements RestApiModel {

	private static final long serialVersionUID = 1L;

	private List<LocalDate> noneBankingDays;
	private List<LocalDate> bankingDays;
	private LocalDate firstAvailableBankingDay;
	private List<Calendar> calendarBankingDays;

	public List<LocalDate> getNoneBankingDays() {
		return noneBankingDays;
	}

	public void setNoneBankingDays(List<LocalDate> noneBankingDays) {
		this.noneBankingDays = noneBankingDays;
	}

	public List<LocalDate> getBankingDays() {
		return bankingDays;
	}

	public void setBankingDays(List<LocalDate> bankingDays) {
		this.bankingDays = bankingDays;
	}

	public LocalDate getFirstAvailableBankingDay() {
		return firstAvailableBankingDay;
	}

	public void setFirstAvailableBankingDay(LocalDate firstBankingDay) {
		this.firstAvailableBankingDay = firstBankingDay;
	}

	/**
	 * On the first call, converts bankingDays to Calendar objects through
	 * CalendarUtils.newCalendar and caches the result, so bankingDays must be non-null at that
	 * point. Later calls return the cached list even if setBankingDays has changed the dates,
	 * unless setCalendarBankingDays(null) clears the cache first.
	 */
	public List<Calendar> getCalendarBankingDays() {

		if (calendarBankingDays == null) {
			List<LocalDate> localCalendarBankingDays = bankingDays;
			Iterator<LocalDate> iter = localCalendarBankingDays.iterator();
			calendarBankingDays = new ArrayList<Calendar>();

			while (iter.hasNext()) {
				calendarBankingDays.add(CalendarUtils.newCalendar(iter.next()));
			}

		}
		return calendarBankingDays;
	}

	/**
	 * Replaces the cache directly, and passing null makes the next getter call rebuild it from
	 * bankingDays.
	 */
	public void setCalendarBankingDays(List<Calendar> calendarBankingDays) {
		this.calendarBankingDays = calendarBankingDays;
	}

}
