package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.PaymentResource;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

import org.joda.time.LocalDate;

/**
 * One payment of a payment list. The entity key identifies it in later calls to the server.
 */
public class PaymentListEntity implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private Object entityKey;
    private String label;
    private Amount amount;
    private LocalDate paymentDate;
    private PaymentResource creditorResource;

    public Object getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(Object entityKey) {
        this.entityKey = entityKey;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public LocalDate getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(LocalDate paymentDate) {
        this.paymentDate = paymentDate;
    }

    public PaymentResource getCreditorResource() {
        return creditorResource;
    }

    public void setCreditorResource(PaymentResource creditorResource) {
        this.creditorResource = creditorResource;
    }
}
