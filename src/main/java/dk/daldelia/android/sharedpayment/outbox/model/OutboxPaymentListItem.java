package dk.daldelia.android.sharedpayment.outbox.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.sharedpayment.model.PaymentListEntity;
import dk.daldelia.android.util.CalendarUtils;

import java.util.Date;

/**
 * Data type used to represent the OutboxPayments list info
 */
public class OutboxPaymentListItem extends PaymentListEntity
{
   private static final long serialVersionUID = 1L;
   
   private String subLabel;
   
   /**
    * GET the sublabel
    * @return The sublabel
    */
   public String getSubLabel()
   {
      return subLabel;
   }
   
   /**
    * SET the sublabel
    * @param subLabel The sublabel
    */
   public void setSubLabel(String subLabel)
   {
      this.subLabel = subLabel;
   }

   /**
    * @return The payment date is at or after the start of the current day, or not set.
    */
   @JsonIgnore
   public boolean isPayDateValid() {
      // At or after the start of the day, including midnight exactly. A null date passes the
      // check.
      return getPaymentDate() == null || getPaymentDate().toDate().equals(new Date(CalendarUtils.getDayStart())) || getPaymentDate().toDate().after(new Date(CalendarUtils.getDayStart())); 
   }

}
