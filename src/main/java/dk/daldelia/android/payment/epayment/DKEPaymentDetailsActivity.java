/*
 * Host activity for the DK variant: builds its launch intent with the selected e-payment id and
 * the item array through addExtras, supplies the details menu, and creates
 * DKEPaymentDetailsFragment when the base asks for a page.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

public class DKEPaymentDetailsActivity extends AbstractEPaymentDetailsActivity {

    static Intent getLauncherIntent(Context context, String selectedEPaymentId, EPaymentViewModel[] items) {
        final Intent intent = addExtras(new Intent(context, DKEPaymentDetailsActivity.class), selectedEPaymentId, items);
        return intent;
    }

    @Override
    public int getEPaymentMenuLayout() {
        return R.menu.epayment_details_menu;
    }

    /**
     * Errors for the e-payment array get no handling in this class.
     */
    @Override
    public void error(NetworkError errorCode, EPaymentViewModel[] result) {

    }

    @Override
    AbstractEPaymentDetailsFragment newEPaymentDetailsInstance(EPaymentViewModel ePayment) {
        return DKEPaymentDetailsFragment.newInstance(ePayment);
    }
}
