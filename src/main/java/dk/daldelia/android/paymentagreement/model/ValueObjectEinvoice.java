package dk.daldelia.android.paymentagreement.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

/**
 * REST model of an e-invoice agreement with the contact data the creditor sends to.
 */
public class ValueObjectEinvoice implements RestApiModel
{
	private static final long serialVersionUID = 1L;

	private EntityKey entityKey;

	public EntityKey getEntityKey()
	{
		return entityKey;
	}

	public void setEntityKey(EntityKey entityKey)
	{
		this.entityKey = entityKey;
	}

	private String phone;

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	private String email;

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	private String creditorName;

	/**
	 * Shown only; kept out of the JSON sent back, as in ValueObjectEinvoiceMaster.
	 */
	@JsonIgnore
	public String getCreditorName()
	{
		return creditorName;
	}

	public void setCreditorName(String creditorName)
	{
		this.creditorName = creditorName;
	}
}
