/*
 * Danish giro validation: four checks of AbstractValidator run in page order, and validate drops
 * the null results of the checks that pass.
 */
package dk.daldelia.android.payment.giro;

import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.sharedpayment.EditMode;

/**
 * The Danish giro checks: sender account, creditor number, amount and date.
 */
public class ValidateGiro extends AbstractValidator {

    /**
     * Returns a new validator for any edit mode; the mode is not consulted.
     */
    public static Validator getGiroValidator(EditMode mode) {
        return new ValidateGiro();
    }

    @Override
    protected ValidationError[] check(Payment<PaymentResourceCreditorPaymentCard> payment) {
        return new ValidationError[] {validateSenderAccountNo(payment), validateReceiverAccountNo(payment),
                validateAmount(payment), validateDate(payment)};
    }
}
