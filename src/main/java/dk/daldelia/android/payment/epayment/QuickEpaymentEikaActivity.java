package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;

/**
 * The Eika quick e-faktura payment; it pays as {@link QuickEpaymentActivity} does.
 */
public class QuickEpaymentEikaActivity extends QuickEpaymentActivity {

    /**
     * Only the target class differs; the extras and the payment flow are those of
     * QuickEpaymentActivity.
     */
    public static Intent getLauncherIntent(Context context, Account account, EFakturaModel invoice) {
        return addExtras(new Intent(context, QuickEpaymentEikaActivity.class), account, invoice);
    }
}
