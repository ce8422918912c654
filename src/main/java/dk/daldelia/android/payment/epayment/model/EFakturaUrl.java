/*
 * Carries the single url string returned for an e-invoice; Jackson creates it through the private
 * constructor, so other code can only read it.
 */
package dk.daldelia.android.payment.epayment.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;

public class EFakturaUrl implements RestApiModel 
{
	private static final long serialVersionUID = 1L;

	private final String url;
	
	@JsonCreator
	private EFakturaUrl(@JsonProperty("url") String url) 
	{
		this.url = url;
	}
	
	public String getUrl() 
	{
		return url;
	}
}
