package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * One entry of the frequency options of a regular transfer.
 */
public class FrequencyModelList implements RestApiModel
{
	private static final long serialVersionUID = 1L;

	private Frequency frequency;

	public Frequency getFrequency()
	{
		return frequency;
	}

	public void setFrequency(Frequency frequency)
	{
		this.frequency = frequency;
	}

	/**
	 * True for the frequency the picker selects when none is chosen yet.
	 */
	private boolean defaultFrequency;

	public boolean getDefault()
	{
		return defaultFrequency;
	}

	public void setDefault(boolean defaultFrequency)
	{
		this.defaultFrequency = defaultFrequency;
	}
}
