/*
 * Norwegian-variant e-invoice details screen that gives its base class a launcher intent, a menu
 * resource and a NOEPaymentDetailsFragment for each invoice. When an invoice is updated, it starts
 * a refetch of the e-invoice list through the shared task worker and closes the screen.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.CommonTaskWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

public class NOEPaymentDetailsActivity extends AbstractEPaymentDetailsActivity {

    /**
     * Package-private launcher. The card number and view models are attached by the base class's
     * addExtras.
     */
    static Intent getLauncherIntent(Context context, String cardNumber, EPaymentViewModel[] viewModels) {
        Intent intent = new Intent(context, NOEPaymentDetailsActivity.class);
        return addExtras(intent, cardNumber, viewModels);
    }

    @Override
    public int getEPaymentMenuLayout() {
        return R.menu.epayment_details_menu_no;
    }

    @Override
    AbstractEPaymentDetailsFragment newEPaymentDetailsInstance(EPaymentViewModel epayment) {
        return NOEPaymentDetailsFragment.newInstance(epayment);
    }

    @Override
    public void epaymentUpdated(EPaymentViewModel epayment) {
        // The fetched list is handed to the worker's listener. finish() runs right after the
        // request starts, without waiting for the result.
        commonTaskWorker.execute(new CommonTaskWorker.Executor<EFakturaModel[]>() {
            @Override
            public void execute(AbstractResponseListener<EFakturaModel[]> listener) {
                EPaymentService.getEFakturaList(listener);
            }
        });
        finish();
    }

    @Override
    public void error(NetworkError error, EPaymentViewModel[] models) {

    }
}
