/*
 * REST API model for an agreement with an entity key, a collection text, an amount limit and a
 * notification flag.
 */
package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

public class ValueObjectAvtaleGiro implements RestApiModel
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

	private String collectionText;

	public String getCollectionText()
	{
		return collectionText;
	}

	public void setCollectionText(String collectionText)
	{
		this.collectionText = collectionText;
	}

	/**
	 * Defaults to a zero amount, so the getter is not null until a setter stores null.
	 */
	private Amount amountLimit = new Amount(0L);

	public Amount getAmountLimit()
	{
		return amountLimit;
	}

	public void setAmountLimit(Amount amountLimit)
	{
		this.amountLimit = amountLimit;
	}

	/**
	 * A boxed Boolean that starts false; the setter can still store null, so callers that unbox it
	 * must allow for that.
	 */
	private Boolean notification = false;

	public Boolean getNotification()
	{
		return notification;
	}

	public void setNotification(Boolean notification)
	{
		this.notification = notification;
	}
}
