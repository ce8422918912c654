/*
 * REST API model pairing an entity key with a from-account string; both are null until set.
 */
package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

public class ValueObjectEcard implements RestApiModel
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

}
