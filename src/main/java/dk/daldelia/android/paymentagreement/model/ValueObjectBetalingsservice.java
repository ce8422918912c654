package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

/**
 * REST model of a Betalingsservice (direct debit) agreement.
 */
public class ValueObjectBetalingsservice implements RestApiModel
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

	private String fromAccount;

	public String getFromAccount()
	{
		return fromAccount;
	}

	public void setFromAccount(String fromAccount)
	{
		this.fromAccount = fromAccount;
	}

	private String debitorId;

	public String getDebitorId()
	{
		return debitorId;
	}

	public void setDebitorId(String debitorId)
	{
		this.debitorId = debitorId;
	}

	private String debitorGroup;

	public String getDebitorGroup()
	{
		return debitorGroup;
	}

	public void setDebitorGroup(String debitorGroup)
	{
		this.debitorGroup = debitorGroup;
	}

	private String customerId;

	public String getCustomerId()
	{
		return customerId;
	}

	public void setCustomerId(String customerId)
	{
		this.customerId = customerId;
	}
}
