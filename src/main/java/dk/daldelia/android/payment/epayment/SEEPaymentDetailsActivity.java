/*
 * The Swedish e-payment details screen: the shared pager of its parent, the standard details menu,
 * and the Danish details fragment for each page. Network errors passed to error are not acted on
 * here.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

/**
 * The Swedish details screen: the Danish details pages and menu.
 */
public class SEEPaymentDetailsActivity extends AbstractEPaymentDetailsActivity {

    /**
     * Package-level launcher; the parent matches the selected id against each item's ecard number.
     */
    static Intent getLauncherIntent(Context context, String selectedEPaymentId, EPaymentViewModel[] items) {
        return addExtras(new Intent(context, SEEPaymentDetailsActivity.class), selectedEPaymentId, items);
    }

    @Override
    public int getEPaymentMenuLayout() {
        return R.menu.epayment_details_menu;
    }

    @Override
    public void error(NetworkError errorCode, EPaymentViewModel[] result) {
    }

    @Override
    AbstractEPaymentDetailsFragment newEPaymentDetailsInstance(EPaymentViewModel ePayment) {
        return DKEPaymentDetailsFragment.newInstance(ePayment);
    }
}
