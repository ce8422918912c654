package dk.daldelia.android.payment.giro;

import java.util.ArrayList;
import java.util.List;

import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;

/**
 * Runs the page checks of a giro validator and collects every error found, in page order.
 */
public abstract class Validator {

    /**
     * One failed page: the page to send the user back to, and the string resource of its message.
     */
    public static class ValidationError {
        public final GiroPage page;
        public final int resId;

        public ValidationError(GiroPage page, int resId) {
            this.page = page;
            this.resId = resId;
        }
    }

    /**
     * @return one entry per checked page: the error of that page, or null when it passes
     */
    protected abstract ValidationError[] check(Payment<PaymentResourceCreditorPaymentCard> payment);

    /**
     * Drops the null entries from check and keeps their order. An empty list means every page
     * passed.
     */
    public List<ValidationError> validate(Payment<PaymentResourceCreditorPaymentCard> payment) {
        final List<ValidationError> errors = new ArrayList<ValidationError>();
        for (ValidationError error : check(payment)) {
            if (error != null) {
                errors.add(error);
            }
        }
        return errors;
    }
}
