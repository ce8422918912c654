package dk.daldelia.android.payment.giro;

import android.os.Bundle;

import java.util.Date;

import dk.daldelia.android.sharedpayment.AbstractDateFragment;

/**
 * The date page of the giro wizard; the host gets the chosen date through
 * {@link AbstractDateFragment.OnDateChangedListener}.
 */
public class GiroDateFragment extends AbstractDateFragment {

    /**
     * The date goes into the fragment arguments built by newArguments, so it is kept when the
     * fragment is recreated.
     */
    public static GiroDateFragment newInstance(Date date) {
        final GiroDateFragment fragment = new GiroDateFragment();
        fragment.setArguments(newArguments(date));
        return fragment;
    }

    @Override
    protected void onCreateView(Bundle savedState) {
    }
}
