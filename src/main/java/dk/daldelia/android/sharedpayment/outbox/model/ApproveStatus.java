package dk.daldelia.android.sharedpayment.outbox.model;

/**
 * The incomming payments status
 */
public enum ApproveStatus
{
   /**
    * The incoming payment is approved in full
    */
   FULLY_APPROVED,	
   /**
    * The incoming payment is not approved	
    */
   NOT_APPROVED,
   
   /**
    * The incomming payment is approved in part
    */
   PARTLY_APPROVED,
   
   /**
    * The incomming payment is waiting to be sent to server.
    */
   SENT,
   
}
