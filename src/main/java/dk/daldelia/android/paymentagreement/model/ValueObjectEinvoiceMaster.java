/*
 * REST API model with an entity key, a notification and a creditor name.
 */
package dk.daldelia.android.paymentagreement.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

public class ValueObjectEinvoiceMaster implements RestApiModel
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

	private Notification notification;

	public Notification getNotification()
	{
		return notification;
	}

	public void setNotification(Notification notification)
	{
		this.notification = notification;
	}
	
	private String creditorName;

	/**
	 * In Jackson, ignoring one accessor drops the whole property unless another accessor is
	 * explicitly marked, so creditorName is neither written to nor read from JSON and is filled
	 * only through the setter.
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
