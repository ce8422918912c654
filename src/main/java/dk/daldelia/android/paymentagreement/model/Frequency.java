package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A frequency offered for regular transfers; the id is sent back, the label is shown.
 */
public class Frequency implements RestApiModel
{
	private static final long serialVersionUID = 1L;

	private String id;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	private String label;

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
}
