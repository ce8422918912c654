package dk.daldelia.android.sharedpayment.outbox.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.sharedpayment.model.OutboxPaymentTransfer;

import org.joda.time.LocalDate;

/**
 * The class defining a transfer payment as viewed in the outbox
 */
public class OutboxPaymentDetailsTransfer extends OutboxPaymentTransfer {

    private static final long serialVersionUID = 1L;   
    
    private boolean editable;

    private boolean massUpdatable;
    
    private boolean special;

    private ApproveStatus approveStatus;
    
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
	    // Strictly after the start of today, so a date at exactly today's midnight fails the
	    // check. A null date passes it.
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
    
}
