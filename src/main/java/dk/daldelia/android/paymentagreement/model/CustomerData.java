package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Contact data the bank holds on the customer, offered when signing up for e-invoices.
 */
public class CustomerData implements RestApiModel
{
	private static final long serialVersionUID = 1L;

	private String phoneNumber;

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	private String emailAddress;

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}
}
