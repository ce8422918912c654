/*
 * REST API model bundling the frequency choices and banking-day data offered for regular
 * transfers.
 */
package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

public class RegularTransferOptions implements RestApiModel
{
	private static final long serialVersionUID = 1L;

	private ArrayList<FrequencyModelList> frequencyModelList = new ArrayList<FrequencyModelList>();

	public ArrayList<FrequencyModelList> getFrequencyModelList()
	{
		return frequencyModelList;
	}

	public void setFrequencyModelList(ArrayList<FrequencyModelList> frequencyModelList)
	{
		this.frequencyModelList = frequencyModelList;
	}

	/**
	 * Unlike the frequency list, which starts empty, this is null until set.
	 */
	private BankingDaysModel bankingDaysModel;

	public BankingDaysModel getBankingDaysModel()
	{
		return bankingDaysModel;
	}

	public void setBankingDaysModel(BankingDaysModel bankingDaysModel)
	{
		this.bankingDaysModel = bankingDaysModel;
	}
}
