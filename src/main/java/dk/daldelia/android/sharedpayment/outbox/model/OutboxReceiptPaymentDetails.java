package dk.daldelia.android.sharedpayment.outbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;

/**
 * The details of one payment of a receipt. No field of it is read yet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutboxReceiptPaymentDetails implements RestApiModel {

	/**
	 * Unknown properties are ignored, so any JSON object maps to this empty class without error.
	 */
	private static final long serialVersionUID = 1L;
}
