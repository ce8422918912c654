/*
 * An account model for credit cards that always permits showing account movements.
 */
package dk.daldelia.mobilebank.creditcard.model;

import dk.daldelia.android.account.model.AccountImpl;

public class CreditCardImpl extends AccountImpl {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean mayShowAccountMovement() {
		return true;
	}
}
