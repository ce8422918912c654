/*
 * Holds giro payment field checks shared by concrete validators. Each method inspects one part of
 * a Payment and returns null when it passes, or a ValidationError naming the GiroPage to return to
 * and the message resource to show.
 */
package dk.daldelia.android.payment.giro;

import android.text.TextUtils;

import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.payment.R;

public abstract class AbstractValidator extends Validator {

  
    /**
     * Only a missing debtor id fails; its contents are not checked.
     */
    protected ValidationError validateSenderAccountNo(Payment<PaymentResourceCreditorPaymentCard> payment) {
        if (payment.getDebtorResource().getId() == null) {
            return new ValidationError(GiroPage.SENDER_ACCOUNT ,R.string.giro_debitAccountNotDefined_error);
        }
        return null;
    }
    
    /**
     * A null or empty creditor id is reported first, so the ModuloCalculator check only sees
     * non-empty ids.
     */
    protected ValidationError validateReceiverAccountNo(Payment<PaymentResourceCreditorPaymentCard> payment) {
        if (TextUtils.isEmpty(payment.getCreditorResource().getId())) {
            return new ValidationError(GiroPage.GIRO_RECEIVER_ACCOUNT ,R.string.giro_creditorNotDefined_error);
        }
        if (!ModuloCalculator.checkModuloEleven(payment.getCreditorResource().getId())) {
            return new ValidationError(GiroPage.GIRO_RECEIVER_ACCOUNT ,R.string.giro_creditorNotCorrect_error);
        }
        return null;
    }
    
    protected ValidationError validateAmount(Payment<PaymentResourceCreditorPaymentCard> payment) {
      // Zero or negative amounts fail before the session handler's limit check runs; an amount of
      // 0 gives the too-small error.
      if (payment.getAmount().getValue() <= 0) {
          return new ValidationError(GiroPage.AMOUNT ,R.string.giro_amountTooSmall_error);
      }

      if (!AbstractService.getSessionHandler().validateAmount(payment.getAmount().getValue())) {
          return new ValidationError(GiroPage.AMOUNT ,R.string.giro_amountTooBig_error);
      }
      return null;
    }

    protected ValidationError validateDate(Payment<PaymentResourceCreditorPaymentCard> payment) {
      // A payment with no date passes; only a set date that the bank days handler rejects is an
      // error.
      if (payment.getPaymentDate() != null && !BankDayService.getBankDaysHandler().isValid(payment.getPaymentDate())) {
          return new ValidationError(GiroPage.DATE ,R.string.giro_nonBankDay_error);
      }
      return null;
    }
}
