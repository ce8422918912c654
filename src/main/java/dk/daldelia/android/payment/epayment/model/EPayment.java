/*
 * Models an e-payment card that is filled through setters, mostly by JSON binding, and is shown
 * and paid through the shared e-payment view contract. The entity key map, label and card number
 * come from the server. Receipt starts as Receipt.NONE, while the minimum and original amounts
 * stay null until they are set. An e-payment is never an agreement payment and is always reported
 * payable.
 */
package dk.daldelia.android.payment.epayment.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.model.PaymentResourceAccount;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.sharedpayment.model.PaymentCard;

import java.util.Map;

/**
 * Unpaid E-payment
 *
 */
public class EPayment extends PaymentCard implements EPaymentViewModel 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Opaque key map; its entries are not read anywhere in this class.
	 */
	private Map<String, Object> entityKey;
	private String label;
	private String eCardNumber;
	private Amount minAmount;
	private Amount origAmount;
	private Receipt receipt = Receipt.NONE;

	public Map<String, Object> getEntityKey()
	{
		return entityKey;
	}

	public void setEntityKey(Map<String, Object> entityKey) 
	{
		this.entityKey = entityKey;
	}
	
	@Override
	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
	
	/**
	 * Returns the same field as getEcardNumber; this accessor is not ignored, so it is the one
	 * Jackson uses for the card number.
	 */
	public String geteCardNumber()
	{
		return eCardNumber;
	}

	public void seteCardNumber(String eCardNumber)
	{
		this.eCardNumber = eCardNumber;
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
		return eCardNumber;
	}

	@Override
	@JsonIgnore
	public boolean isAftaleGiro()
	{
		return false;
	}

	@JsonIgnore
	public boolean isPayable()
	{
		return true;
	}
	
	@Override
	@JsonIgnore
	public Amount getMinimumAmount()
	{
		return minAmount;
	}
	
	@Override
	@JsonIgnore
	public Amount getOrigAmount()
	{
		return origAmount;
	}

	@Override
	@JsonIgnore
	public void setDebtorResourceId(final String debtorResourceId) 
	{
		// An empty resource is created first, and the id is then set on whichever resource is
		// present.
		if (getDebtorResource() == null)
		{
			setDebtorResource(new PaymentResourceAccount());
		}
		getDebtorResource().setId(debtorResourceId);
	}
	
	@Override
	@JsonIgnore
	public Receipt getReceipt()
	{
		return receipt;
	}
	
	@Override
	public void setMinimumAmount(Amount minAmount)
	{
		this.minAmount = minAmount;
	}
	
	@Override
	@JsonIgnore
	public void setReceipt(Receipt receipt)
	{
		this.receipt = receipt;
	}
	
	@Override
	public void setOrigAmount(Amount origAmount)
	{
		this.origAmount = origAmount;
	}
}
