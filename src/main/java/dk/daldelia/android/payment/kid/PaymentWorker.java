/*
 * Runs the creditor payment card list request for its host and reports the outcome through
 * Callback. loadCreditors marks the worker running, and further calls return at once while it
 * runs. The listener's done clears that flag and then notifies done. A non-null success result
 * goes to creditorsLoaded, an error gives creditorsLoaded an empty array, and onActivityCreated
 * announces onWorkerReady. Each callback is sent only when a callback is present.
 */
package dk.daldelia.android.payment.kid;

import android.os.Bundle;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;

public class PaymentWorker extends AbstractWorker<PaymentWorker.Callback>
{
    public interface Callback
    {
        void onWorkerReady();

        void creditorsLoaded(CreditorListPaymentCard[] creditorList);

        void done();
    }

    public static PaymentWorker newInstance()
    {
        PaymentWorker instance;

        instance = new PaymentWorker();

        return instance;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (hasCallback()) {
            getCallback().onWorkerReady();
        }
    }

    public void loadCreditors()
    {
        // A second call while a request is in flight is dropped without any callback.
        if (isRunning()) {
            return;
        }

        running();

        TransferService.getCreditorPaymentCardList(new AbstractResponseListener<CreditorListPaymentCard[]>(this)
        {
            @Override
            public void success(CreditorListPaymentCard[] result)
            {
                // A null success result sends no creditorsLoaded, only the later done.
                if ((result != null) && PaymentWorker.this.hasCallback() && (result != null)) {
                    PaymentWorker.this.getCallback().creditorsLoaded(result);
                }
            }

            @Override
            public void error(NetworkError exception, CreditorListPaymentCard[] result)
            {
                if (PaymentWorker.this.hasCallback()) {
                    // Errors report an empty list, so the host sees zero creditors rather than no
                    // answer.
                    PaymentWorker.this.getCallback().creditorsLoaded(new CreditorListPaymentCard[0]);
                }
            }

            @Override
            public void done()
            {
                super.done();
                // Clears the running flag before notifying, so the host may call loadCreditors
                // again from its done callback.
                PaymentWorker.this.stopped();

                if (PaymentWorker.this.hasCallback()) {
                    PaymentWorker.this.getCallback().done();
                }
            }
        });
    }
}
