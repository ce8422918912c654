package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The class defining the invoid used by the incoming payment. 
 */
public class Invoice implements RestApiModel
{
   private static final long serialVersionUID = 1L;
   
   /**
    * The field is spelled "invoidId", so the default JSON property name is "invoidId" as well.
    */
   private String invoidId;

   private String specLink;

   private boolean hasLink;

   private boolean canChange;

   /**
    * GET the Invoid ID
    * @return The Invoid ID
    */
   public String getInvoidId()
   {
      return invoidId;
   }

   /**
    * SET the Invoid ID
    * @param invoidId The Invoid ID
    */
   public void setInvoidId(String invoidId)
   {
      this.invoidId = invoidId;
   }

   /**
    * GET the specification link
    * @return the specification link
    */
   public String getSpecLink()
   {
      return specLink;
   }

   /**
    * SET the specification link
    * @param specLink The specification link
    */
   public void setSpecLink(String specLink)
   {
      this.specLink = specLink;
   }

   /**
    * GET if object has link
    * @return True if object has link
    */
   public boolean isHasLink()
   {
      return hasLink;
   }

   /**
    * SET if object has link
    * @param hasLink True if object has link
    */
   public void setHasLink(boolean hasLink)
   {
      this.hasLink = hasLink;
   }

   /**
    * GET can change mode
    * @return True if in change mode
    */
   public boolean isCanChange()
   {
      return canChange;
   }

   /**
    * SET can change mode
    * @param canChange The change mode
    */
   public void setCanChange(boolean canChange)
   {
      this.canChange = canChange;
   }
}
