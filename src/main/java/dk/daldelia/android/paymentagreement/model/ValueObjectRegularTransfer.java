/*
 * REST API model for a regular transfer. It holds the entity key, amount, from and to accounts,
 * frequency, next and last payment dates as strings, transfer type, receipt flag, messages to the
 * receiver and to the sender, the sender's address and a creditor reference. Only amount,
 * transferType and receipt have defaults; the other fields are null until set.
 */
package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.Address;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;

public class ValueObjectRegularTransfer implements RestApiModel
{
	private static final long serialVersionUID = 1L;

	private EntityKey entityKey;

	public EntityKey getEntityKey()
	{
		return entityKey;
	}

	public void setEntityKey(EntityKey entityKey)
	{
		this.entityKey = entityKey;
	}

	/**
	 * Starts as a zero amount so a new transfer has a value before the user enters one.
	 */
	private Amount amount = new Amount(0L);

	public Amount getAmount()
	{
		return amount;
	}

	public void setAmount(Amount amount)
	{
		this.amount = amount;
	}

	private String fromAccount;

	public String getFromAccount()
	{
		return fromAccount;
	}

	public void setFromAccount(String fromAccount)
	{
		this.fromAccount = fromAccount;
	}

	private String toAccount;

	public String getToAccount()
	{
		return toAccount;

	}

	public void setToAccount(String toAccount)
	{
		this.toAccount = toAccount;
	}

	private Frequency frequency;

	public Frequency getFrequency()
	{
		return frequency;
	}

	public void setFrequency(Frequency frequency)
	{
		this.frequency = frequency;
	}

	/**
	 * Dates are kept as plain strings; no parsing or format check happens in this class.
	 */
	private String nextPaymentDate;

	public String getNextPaymentDate()
	{
		return nextPaymentDate;
	}

	public void setNextPaymentDate(String nextPaymentDate)
	{
		this.nextPaymentDate = nextPaymentDate;
	}

	private String lastPaymentDate;

	public String getLastPaymentDate()
	{
		return lastPaymentDate;
	}

	public void setLastPaymentDate(String lastPaymentDate)
	{
		this.lastPaymentDate = lastPaymentDate;
	}

	/**
	 * Defaults to "SHORT" when nothing else is set; the setter accepts any string, including null.
	 */
	private String transferType = "SHORT";

	public String getTransferType()
	{
		return transferType;
	}

	public void setTransferType(String transferType)
	{
		this.transferType = transferType;
	}

	/**
	 * Boxed and starting false; a setter call with null makes later unboxing fail.
	 */
	private Boolean receipt = false;

	public Boolean getReceipt()
	{
		return receipt;
	}

	public void setReceipt(Boolean receipt)
	{
		this.receipt = receipt;
	}

	private String toMessage;

	public String getToMessage()
	{
		return toMessage;
	}

	public void setToMessage(String toMessage)
	{
		this.toMessage = toMessage;
	}

	private String ownMessage;

	public String getOwnMessage()
	{
		return ownMessage;
	}

	public void setOwnMessage(String ownMessage)
	{
		this.ownMessage = ownMessage;
	}

	private Address fromAddress;

	public Address getFromAddress()
	{
		return fromAddress;
	}

	public void setFromAddress(Address fromAddress)
	{
		this.fromAddress = fromAddress;
	}

	private String creditorReference;

	public String getCreditorReference()
	{
		return creditorReference;
	}

	public void setCreditorReference(String creditorReference)
	{
		this.creditorReference = creditorReference;
	}
}
