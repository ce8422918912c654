/*
 * Contract for a payment view model that screens read and edit: creditor and debtor resources, the
 * current, original and minimum amounts, payment date, currency, receipt and display fields.
 * Extending Serializable lets implementations be placed in Intent extras or Bundles.
 */
package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.PaymentResource;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;

import java.io.Serializable;

import org.joda.time.LocalDate;

public interface EPaymentViewModel extends Serializable {

    PaymentResource getCreditorResource();

    PaymentResource getDebtorResource();

    Amount getAmount();

    boolean isAftaleGiro();

    void setAmount(Amount amount);

    void setOrigAmount(Amount amount);

    Amount getOrigAmount();

    LocalDate getPaymentDate();

    void setPaymentDate(LocalDate paymentDate);

    void setDebtorResourceId(String debtorResourceId);

    Amount getMinimumAmount();

    void setMinimumAmount(Amount minimumAmount);

    CurrencyType getCurrency();

    Receipt getReceipt();

    void setReceipt(Receipt receipt);

    String getLabel();

    String getEcardNumber();
}
