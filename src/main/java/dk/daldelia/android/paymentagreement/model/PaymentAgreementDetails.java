package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Details of one agreement: the label/value rows to show, the actions the server allows
 * (EDIT, DELETE, REJECT, BLOCK, UNBLOCK) and the agreement itself as its type's value object,
 * which edit, delete and reject convert to their ValueObject class.
 */
public class PaymentAgreementDetails implements RestApiModel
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

	private String title;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	private LinkedHashMap<String, String> details;

	public LinkedHashMap<String, String> getDetails()
	{
		return details;
	}

	public void setDetails(LinkedHashMap<String, String> details)
	{
		this.details = details;
	}

	private ArrayList<String> availableActions;

	public ArrayList<String> getAvailableActions()
	{
		return availableActions;
	}

	public void setAvailableActions(ArrayList<String> availableActions)
	{
		this.availableActions = availableActions;
	}

	private Object valueObject;

	public Object getValueObject()
	{
		return valueObject;
	}

	public void setValueObject(Object valueObject)
	{
		this.valueObject = valueObject;
	}
}
