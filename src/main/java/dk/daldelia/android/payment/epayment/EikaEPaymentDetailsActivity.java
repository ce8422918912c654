/*
 * Details screen used by the Eika and Storebrand States, with the NO-style details menu. Before it
 * builds the details fragment it copies the current amount into the view model's original amount.
 * After an update it starts a fresh e-invoice list request through the common task worker and
 * closes at once.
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

public class EikaEPaymentDetailsActivity extends AbstractEPaymentDetailsActivity {

    static Intent getLauncherIntent(Context context, String ecardNumber, EPaymentViewModel[] epayments) {
        return addExtras(new Intent(context, EikaEPaymentDetailsActivity.class), ecardNumber, epayments);
    }

    @Override
    public int getEPaymentMenuLayout() {
        return R.menu.epayment_details_menu_no;
    }

    @Override
    AbstractEPaymentDetailsFragment newEPaymentDetailsInstance(EPaymentViewModel epayment) {
        // This changes the passed view model itself, so the original amount equals the amount it
        // had when the fragment was created.
        epayment.setOrigAmount(epayment.getAmount());
        return EikaEPaymentDetailsFragment.newInstance(epayment);
    }

    @Override
    public void epaymentUpdated(EPaymentViewModel ePayment) {
        // The request is started and the activity finishes without waiting for the result; no list
        // is refreshed inside this activity.
        commonTaskWorker.execute(new CommonTaskWorker.Executor<EFakturaModel[]>() {
            @Override
            public void execute(AbstractResponseListener<EFakturaModel[]> listener) {
                EPaymentService.getEFakturaList(listener);
            }
        });
        finish();
    }

    // Errors are deliberately ignored here.
    @Override
    public void error(NetworkError errorCode, EPaymentViewModel[] result) {
    }

}
