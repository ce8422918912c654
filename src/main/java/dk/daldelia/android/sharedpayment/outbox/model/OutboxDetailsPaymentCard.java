package dk.daldelia.android.sharedpayment.outbox.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.account.model.PaymentResourceAccount;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.sharedpayment.model.PaymentCard;

import org.joda.time.LocalDate;

/**
 * The Details with the internal information of the outgoing payment with a payment card resource. 
 */
public class OutboxDetailsPaymentCard extends PaymentCard {

	private static final long serialVersionUID = 1L;
    
    private boolean editable;

    private boolean massUpdatable;

    private boolean special;

    private ApproveStatus approveStatus;
    
    /**
     * The key is an untyped Object, so its type is decided by whatever the JSON mapper produces
     * for it.
     */
    private Object entityKey;

    /**
     * Get, if the payment is editable
     * @return true if payment is editable
     */
    @JsonIgnore
    public boolean isEditable()
    {
        return editable;
    }

    /**
     * Set, if the payment is editable
     * @param editable true if payment is editable
     */
    @JsonProperty
    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    /**
     * Check if edits is allowed to be done via mass-update
     * @return True if mass-update allowed
     */
    @JsonIgnore
    public boolean isMassUpdatable()
    {
        return massUpdatable;
    }

    /**
     * Set if edits is allowed to be done via mass-update
     * @param massUpdatable True if mass-update allowed
     */
    @JsonProperty
    public void setMassUpdatable( boolean massUpdatable )
    {
        this.massUpdatable = massUpdatable;
    }
    
    /**
     * Indicates that the payment is special, editable/mass-editable or not.
     * @return true if payment could be editable/mass-editable otherwise false.
     */
    @JsonIgnore
    public boolean isSpecial() {
        return special;
    }
    
    /**
     * Indicates that payment is special, editable/mass-editable or not.
     * @param special set special.
     */
    @JsonProperty
    public void setSpecial(boolean special) {
        this.special = special;
    }
    
    /**
     * The approve status for the payment.
     * @return The approve status
     */
    @JsonIgnore
    public ApproveStatus getApproveStatus() {
		return approveStatus;
	}

    /**
     * The approve status for the payment.
     * @param status The approve status
     */
    @JsonProperty
	public void setApproveStatus(ApproveStatus status) {
		this.approveStatus = status;
	}    

	 /**
     * @return The payment date is later than the start of the current day, or not set.
     */
    @JsonIgnore
    public boolean isPayDateValid() {
	    // Strictly after the start of today, so a payment dated exactly at midnight today counts
	    // as invalid here, unlike the list item check. A null date is treated as valid.
	    return getPaymentDate() == null || getPaymentDate().toDate().after(new LocalDate().toDateTimeAtStartOfDay().toDate()); 
	}

	/**
	 * Get Id of payment.
	 * @return Id
	 */
	@JsonProperty
	public Object getEntityKey() {
		return entityKey;
	}

	/**
	 * Set Id of payment.
	 * @param id The id
	 */
	@JsonProperty
	public void setEntityKey(Object id) {
		this.entityKey = id;
	}

	/**
	 * Creates a new payment object with defaults
	 * @return The object with the defaults.
	 */
	public static OutboxDetailsPaymentCard createNewPaymentObject() {
        // The amount starts at zero, and the creditor receipt choice starts as NONE. When there is
        // no default payment account, an empty debtor resource is set, so the debtor resource is
        // never null.
        final OutboxDetailsPaymentCard newObject = new OutboxDetailsPaymentCard();
        newObject.setAmount(new Amount(0L));
        final String defaultAccountId = AccountService.getDefaultPaymentAccountId();
        // An empty string and null are both treated as having no default account.
        if (!TextUtils.isEmpty(defaultAccountId)) {
            PaymentResourceAccount debtorResource = new PaymentResourceAccount();
            debtorResource.setId( defaultAccountId );
            debtorResource.setAccount(AccountService.getAccountById(defaultAccountId));
            newObject.setDebtorResource( debtorResource );
        }else{
            newObject.setDebtorResource( new PaymentResourceAccount() );
        }
        newObject.setCreditorResource( new PaymentResourceCreditorPaymentCard() );
        newObject.getCreditorResource().setReceiptChoice( Receipt.NONE );
        return newObject;
    }
}
