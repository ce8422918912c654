/*
 * REST API model for banking-day data: the first available banking day, plus lists of banking and
 * non-banking days, all held as strings. Both lists start empty, while the first day stays null
 * until set.
 */
package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

public class BankingDaysModel implements RestApiModel
{
	private static final long serialVersionUID = 1L;

	private String firstAvailableBankingDay;

	public ArrayList<String> getNoneBankingDays()
	{
		return noneBankingDays;
	}

	public void setNoneBankingDays(ArrayList<String> noneBankingDays)
	{
		this.noneBankingDays = noneBankingDays;
	}

	public ArrayList<String> getBankingDays()
	{
		return bankingDays;
	}

	public void setBankingDays(ArrayList<String> bankingDays)
	{
		this.bankingDays = bankingDays;
	}

	private ArrayList<String> noneBankingDays = new ArrayList<String>();

	private ArrayList<String> bankingDays = new ArrayList<String>();

	public String getFirstAvailableBankingDay()
	{
		return firstAvailableBankingDay;
	}

	public void setFirstAvailableBankingDay(String firstAvailableBankingDay)
	{
		this.firstAvailableBankingDay = firstAvailableBankingDay;
	}

}
