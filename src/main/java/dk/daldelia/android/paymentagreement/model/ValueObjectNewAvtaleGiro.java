package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

/**
 * REST model of an AvtaleGiro agreement offered to or created by the customer.
 */
public class ValueObjectNewAvtaleGiro implements RestApiModel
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

	private String creditorName;

	public String getCreditorName()
	{
		return creditorName;
	}

	public void setCreditorName(String creditorName)
	{
		this.creditorName = creditorName;
	}

	private String collectionText;

	public String getCollectionText()
	{
		return collectionText;
	}

	public void setCollectionText(String collectionText)
	{
		this.collectionText = collectionText;
	}
}
