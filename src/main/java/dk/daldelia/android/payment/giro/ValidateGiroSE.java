/*
 * Swedish giro validation. Five checks run in page order (sender, receiver, OCR, amount and date),
 * each giving one error or null. The receiver check only needs a creditor id. The OCR check
 * enforces the creditor type's minimum length and then a modulo-10 check.
 */
package dk.daldelia.android.payment.giro;

import android.text.TextUtils;

import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.EditMode;

/**
 * The Swedish giro checks: sender account, receiver (BG/PG) account, OCR length, amount and date.
 */
public class ValidateGiroSE extends AbstractValidator {

    public static Validator getGiroValidator(EditMode mode) {
        return new ValidateGiroSE();
    }

    /**
     * Gives the same message resource for every creditor type, null included.
     */
    public static int getOcrLengthErrorResId(CreditorType creditorType) {
        return R.string.giro_payIdNotCorrect_error;
    }

    @Override
    protected ValidationError[] check(Payment<PaymentResourceCreditorPaymentCard> payment) {
        return new ValidationError[] {validateSenderAccountNo(payment), validateReceiver(payment),
                validateOcr(payment), validateAmount(payment), validateDate(payment)};
    }

    private ValidationError validateReceiver(Payment<PaymentResourceCreditorPaymentCard> payment) {
        // An empty or null creditor id means no receiver was chosen; the creditor resource itself
        // is dereferenced, so it must not be null.
        if (TextUtils.isEmpty(payment.getCreditorResource().getId())) {
            return new ValidationError(GiroPage.RECEIVER_ACCOUNT, R.string.giro_creditorNotDefined_error);
        }
        return null;
    }

    /**
     * An OCR reference is only checked when there is no receiver message and the type is known.
     */
    private ValidationError validateOcr(Payment<PaymentResourceCreditorPaymentCard> payment) {
        final PaymentResourceCreditorPaymentCard creditor = payment.getCreditorResource();
        final String ocr = creditor.getDebtorIdentifier();
        if (!TextUtils.isEmpty(creditor.getMessage()) || creditor.getCreditorType() == null) {
            return null;
        }
        // Example: with a minimum length of 5, a null or four-character OCR fails here, before the
        // modulo-10 check runs.
        if (ocr == null || ocr.length() < creditor.getCreditorType().getOcrMinLength()) {
            return new ValidationError(GiroPage.RECEIVER_OCR, getOcrLengthErrorResId(creditor.getCreditorType()));
        }
        // Length and checksum failures point to the same page, and the checksum failure always
        // uses the general message.
        if (!ModuloCalculator.checkModuloTen(ocr)) {
            return new ValidationError(GiroPage.RECEIVER_OCR, R.string.giro_payIdNotCorrect_error);
        }
        return null;
    }
}
