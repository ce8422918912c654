package dk.daldelia.android.paymentagreement;

import android.view.View;

/**
 * The "load more" footer row of the payment agreement lists: the same as the shared payment one.
 */
public class ViewHolderFooter extends dk.daldelia.android.sharedpayment.form.ViewHolderFooter {

    /**
     * Adds nothing; it makes the shared footer available in this package.
     */
    public ViewHolderFooter(View v) {
        super(v);
    }
}
