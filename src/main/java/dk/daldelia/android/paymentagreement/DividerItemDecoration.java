package dk.daldelia.android.paymentagreement;

import android.content.Context;

/**
 * The list divider of the payment agreement screens: the same as the shared payment one.
 */
public class DividerItemDecoration extends dk.daldelia.android.sharedpayment.DividerItemDecoration {

    /**
     * Adds nothing; it only gives the shared divider a name in this package.
     */
    public DividerItemDecoration(Context context) {
        super(context);
    }
}
