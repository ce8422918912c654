/*
 * Loads the creditor payment card list through TransferService and reports the results to the
 * attached callback. start signals readiness once, and loadCreditors allows only one request at a
 * time through the running state.
 */
package dk.daldelia.android.payment.giro;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.account.model.CreditorPaymentType;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;

public class GiroWorker extends AbstractWorker<GiroWorker.CallBack> {

    public interface CallBack {
        void creditorsLoaded(CreditorListPaymentCard[] accounts);

        void onCreditorsDone();

        void giroWorkerReady();
    }

    @Override
    protected void start() {
        super.start();
        // Readiness is reported only once per worker. If no callback is attached yet, it is
        // reported at a later start.
        if (hasCallback() && !started) {
            getCallback().giroWorkerReady();
            started = true;
        }
    }

    private boolean started = false;

    public void loadCreditors(CreditorPaymentType currencyType) {
        // A load requested while one is already running is ignored.
        if (isRunning()) return;
        running();
        TransferService.getCreditorPaymentCardList(new AbstractResponseListener<CreditorListPaymentCard[]>(this) {
            public void success(final CreditorListPaymentCard[] result) {
                if (hasCallback()) getCallback().creditorsLoaded(result);
            }

            @Override
            public void done() {
                super.done();
                // The worker is marked stopped before onCreditorsDone, so the callback can start
                // another load at once.
                stopped();
                if (hasCallback()) getCallback().onCreditorsDone();
            }
        });
    }
}
