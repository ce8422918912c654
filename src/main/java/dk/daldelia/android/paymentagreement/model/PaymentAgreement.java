package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

/**
 * One agreement of a list: its type ("BS", "REGULAR_TRANSFER", ...), the key that
 * fetches its details, the texts shown in the list and, for EFAKTURA_SE, the page with its details.
 */
public class PaymentAgreement implements RestApiModel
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

	private EntityKey entityKey;

	public EntityKey getEntityKey()
	{
		return entityKey;
	}

	public void setEntityKey(EntityKey entityKey)
	{
		this.entityKey = entityKey;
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

	private String description;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	private String detailsUrl;

	public String getDetailsUrl()
	{
		return detailsUrl;
	}

	public void setDetailsUrl(String detailsUrl)
	{
		this.detailsUrl = detailsUrl;
	}
}
