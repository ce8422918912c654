/*
 * Holds one e-invoice entry as a payment card that the shared e-payment views can show and pay.
 * Jackson builds it through the annotated constructor from the invoice number, provider name,
 * agreement flag and minimum amount, and it starts with no receipt. The copy constructor
 * duplicates both the inherited card data and these fields. The view-facing getters are hidden
 * from JSON, so the plain getters such as getIsAftaleGiro carry these values when it is
 * serialized. Currency falls back to the app-wide configured currency when no amount is set.
 */
package dk.daldelia.android.payment.epayment.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.model.PaymentResourceAccount;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.sharedpayment.model.PaymentCard;

public class EFakturaModel extends PaymentCard implements EPaymentViewModel
{
	
	private static final long serialVersionUID = 1L;
	
	private final long invoiceNumber;
	private final String contentProviderName;
	private final boolean isAftaleGiro;
	/**
	 * Starts as Receipt.NONE rather than null and is only replaced through setReceipt or the copy
	 * constructor.
	 */
	private Receipt receipt;
	private Amount minimumAmount;
	/**
	 * The JSON constructor does not set this, so it stays null until setOrigAmount or the copy
	 * constructor supplies it.
	 */
	private Amount origAmount;
	
	@JsonCreator
	public EFakturaModel(@JsonProperty("invoiceNumber") long invoiceNumber, @JsonProperty("contentProviderName") String contentProviderName, 
			@JsonProperty("isAftaleGiro") boolean isAftaleGiro, @JsonProperty("minimumAmount") Amount minimumAmount)
	{
		this.invoiceNumber = invoiceNumber;
		this.contentProviderName = contentProviderName;
		this.isAftaleGiro = isAftaleGiro;
		this.receipt = Receipt.NONE;
		this.minimumAmount = minimumAmount;
	}
	
	public EFakturaModel(EFakturaModel eFakturaModel) 
	{
		// Inherited card data is copied through the accessors before the local fields, and receipt
		// and origAmount are taken from the source as they stand at copy time.
		setInvoice(eFakturaModel.getInvoice());
		setAmount(eFakturaModel.getAmount());
		setPaymentDate(eFakturaModel.getPaymentDate());
		setDebtorResource(eFakturaModel.getDebtorResource());
		setCreditorResource(eFakturaModel.getCreditorResource());
		this.invoiceNumber = eFakturaModel.invoiceNumber;
		this.contentProviderName = eFakturaModel.contentProviderName;
		this.isAftaleGiro = eFakturaModel.isAftaleGiro;
		this.receipt = eFakturaModel.receipt;
		this.minimumAmount = eFakturaModel.minimumAmount;
		this.origAmount = eFakturaModel.origAmount;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}
	
	public String getContentProviderName()
	{
		return contentProviderName;
	}
	
	@Override
	@JsonIgnore
	public String getLabel() {
		return contentProviderName;
	}
	
	@Override
	@JsonIgnore
	public boolean isAftaleGiro()
	{
		return isAftaleGiro;
	}
	
	public boolean getIsAftaleGiro()
	{
		return isAftaleGiro;
	}
	
	@JsonIgnore
	public boolean isPayable()
	{
		// Payable is always the opposite of the agreement flag, so an agreement-backed invoice is
		// reported as not payable.
		return !isAftaleGiro;
	}

	@Override
	@JsonIgnore
	public CurrencyType getCurrency()
	{
		// With no amount set, the currency comes from MobilebankConfiguration instead of the
		// amount.
		return (getAmount() != null ? getAmount().getCurrency() : MobilebankConfiguration.getInstance().getCurrency());
	}

	@Override
	@JsonIgnore
	public String getEcardNumber()
	{
		// The numeric invoice number doubles as the card number, so 1234 becomes "1234".
		return String.valueOf(getInvoiceNumber());
	}

	@Override
	@JsonIgnore
	public void setDebtorResourceId(final String debtorResourceId) 
	{
		// Creates the debtor resource from the id when none exists yet; otherwise only the id on
		// the existing resource changes.
		if (getDebtorResource() == null)
		{
			setDebtorResource(PaymentResourceAccount.create(debtorResourceId));
		}
		else
		{
			getDebtorResource().setId(debtorResourceId);
		}
	}
	
	@Override
	@JsonIgnore
	public Receipt getReceipt()
	{
		return receipt;
	}
	
	@Override
	@JsonIgnore
	public void setReceipt(Receipt receipt)
	{
		this.receipt = receipt;
	}
	
	@Override
	@JsonIgnore
	public Amount getMinimumAmount()
	{
		return minimumAmount;
	}
	
	@Override
	public void setMinimumAmount(Amount minAmount)
	{
		this.minimumAmount = minAmount;
	}

	@Override
	@JsonIgnore
	public Amount getOrigAmount()
	{
		return origAmount;
	}
	
	@Override
	public void setOrigAmount(Amount origAmount)
	{
		this.origAmount = origAmount;
	}
}
