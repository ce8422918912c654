/*
 * Builds a new PaymentCard from an outbox payment-card detail. It copies the amount, date,
 * creditor, debtor, invoice and duplicate confirmation across, then sets the creditor resource's
 * type to PAYMENT_CARD.
 */
package dk.daldelia.android.sharedpayment;

import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;

public class PaymentObjectMapper {

    public static PaymentCard convertToPaymentCard(OutboxDetailsPaymentCard outboxDetailsPaymentCard){
        PaymentCard paymentCard = new PaymentCard();
        paymentCard.setAmount(outboxDetailsPaymentCard.getAmount());
        paymentCard.setPaymentDate(outboxDetailsPaymentCard.getPaymentDate());
        paymentCard.setCreditorResource(outboxDetailsPaymentCard.getCreditorResource());
        paymentCard.setDebtorResource(outboxDetailsPaymentCard.getDebtorResource());
        paymentCard.setInvoice(outboxDetailsPaymentCard.getInvoice());
        // Sets the type on the creditor resource assigned just above, so a source with no creditor
        // resource fails here.
        paymentCard.getCreditorResource().setPaymentResourceType(PaymentResourceType.PAYMENT_CARD);

        paymentCard.setDuplicateConfirmed(outboxDetailsPaymentCard.getDuplicateConfirmed());
        return paymentCard;
    }

}
