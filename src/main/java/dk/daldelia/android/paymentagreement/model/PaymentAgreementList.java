package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * The flat list of all the customer's agreements.
 */
public class PaymentAgreementList implements RestApiModel
{
	private static final long serialVersionUID = 1L;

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
