/*
 * Loads the future payments of one account and passes them to the callback as an array. A null
 * result or a network error yields an empty array instead, and the callback is skipped when none
 * is attached. running marks the worker busy before the request, and done marks it stopped again
 * after either outcome.
 */
package dk.daldelia.android.accounttransaction;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.accounttransaction.model.PendingTransfer;
import dk.daldelia.android.accounttransaction.service.FuturePaymentService;
import dk.daldelia.android.integration.NetworkError;

public class FuturePaymentDetailsWorker extends AbstractWorker<FuturePaymentDetailsWorker.Callback> {

    interface Callback {
        public void futurePaymentsLoaded(FuturePaymentListItem[] futurePaymentListItems);
    }

    void getFuturePayments(String accountEntityKey) {
        running();

        FuturePaymentService.getFuturePayments(new AbstractResponseListener<PendingTransfer>(this) {
            public void success(PendingTransfer result) {
                FuturePaymentListItem[] futurePayments = result == null ? new FuturePaymentListItem[0] : result.getPayments();
                if (hasCallback()) {
                    getCallback().futurePaymentsLoaded(futurePayments);
                }
            }

            @Override
            public void error(final NetworkError error, final PendingTransfer data) {
                super.error(error, data);

                if (hasCallback()) {
                    getCallback().futurePaymentsLoaded(new FuturePaymentListItem[0]);
                }
            }

            @Override
            public void done() {
                stopped();
            }
        }, accountEntityKey);
    }
}
