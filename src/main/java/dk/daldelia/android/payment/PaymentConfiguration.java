/*
 * Declares the three state objects a payment setup supplies: one each for the giro, e-payment and
 * e-payment edit-details screens.
 */
package dk.daldelia.android.payment;

import dk.daldelia.android.payment.epayment.DefaultEPaymentEditDetailsActivity;
import dk.daldelia.android.payment.epayment.EPaymentActivity;
import dk.daldelia.android.payment.giro.GiroActivity;

public interface PaymentConfiguration {

	GiroActivity.State getGiroState();
	EPaymentActivity.State getEPaymentState();
	DefaultEPaymentEditDetailsActivity.State getPaymentEditDetailState();

}
