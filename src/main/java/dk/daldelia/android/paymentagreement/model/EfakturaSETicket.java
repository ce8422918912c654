/*
 * REST API model with two string fields, a signup link and a ticket, both null until set.
 */
package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

public class EfakturaSETicket implements RestApiModel
{
	private static final long serialVersionUID = 1L;

	private String signupLink;
	
	private String ticket;

	public String getSignupLink()
	{
		return signupLink;
	}

	public void setSignupLink(String aSignupLink)
	{
		this.signupLink = aSignupLink;
	}

	public String getTicket()
	{
		return ticket;
	}

	public void setTicket(String aTicket)
	{
		this.ticket = aTicket;
	}	
}
