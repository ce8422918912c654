package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * The agreements of one type in the grouped list.
 */
public class PaymentAgreementSection implements RestApiModel
{
	private static final long serialVersionUID = 1L;

	private String type;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	private String title;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	private ArrayList<PaymentAgreement> paymentAgreements;

	public ArrayList<PaymentAgreement> getPaymentAgreements()
	{
		return paymentAgreements;
	}

	public void setPaymentAgreements(ArrayList<PaymentAgreement> paymentAgreements)
	{
		this.paymentAgreements = paymentAgreements;
	}
}
