/*
 * Date step of the e-payment wizard; the factories put a Date into the shared date fragment's
 * arguments.
 */
package dk.daldelia.android.payment.epayment;

import android.os.Bundle;

import dk.daldelia.android.sharedpayment.AbstractDateFragment;

import java.util.Date;

public class EPaymentDateFragment extends AbstractDateFragment {

    static EPaymentDateFragment newInstance(Date date) {
        EPaymentDateFragment fragment = new EPaymentDateFragment();
        Bundle args = newArguments(date);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The timestamp is milliseconds since the epoch, as java.util.Date(long) expects.
     */
    static EPaymentDateFragment newInstance(long timestamp) {
        return newInstance(new Date(timestamp));
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {

    }
}
