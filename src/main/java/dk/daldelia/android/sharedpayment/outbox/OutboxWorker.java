/*
 * Deletes a single outbox payment through OutboxService and tells the callback when the deletion
 * succeeds.
 */
package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

public class OutboxWorker extends AbstractWorker<OutboxWorker.Callback> {

   public interface Callback {
      public void onDeleted();
   }

   void delete(final OutboxPaymentListItem item) {
      // A null item or a delete already in progress is ignored without notifying the callback.
      if (isRunning() || item == null) {
         return;
      }

      running();

      // Only the entity key of the item is sent, wrapped in a one-element array.
      OutboxService.deletePayments(new Object[]{item.getEntityKey()}, new AbstractResponseListener<Void>(this) {
         @Override
         public void success(final Void result) {
            getCallback().onDeleted();
         }

         @Override
         public void done() {
            super.done();
            // stopped() clears the running flag so that a later delete is accepted.
            stopped();
         }
      });
   }
}
