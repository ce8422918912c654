/*
 * A credit card list response: a serializable list of CreditCardImpl items marked as a REST API
 * model.
 */
package dk.daldelia.mobilebank.creditcard.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

public class CreditCardResponse extends ArrayList<CreditCardImpl> implements RestApiModel {

	private static final long serialVersionUID = 1L;
}
