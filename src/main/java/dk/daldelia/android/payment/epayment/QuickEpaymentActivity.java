/*
 * Pays a single e-faktura passed in the intent, charging the account whose id was passed with it.
 * On first creation it asks for confirmation, showing the invoice label and the formatted amount.
 * OK sets the debtor account on the invoice and calls the payment service, and cancel just closes
 * the screen. When the call ends the progress indicator is hidden and the activity finishes.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.service.EPaymentService;

/**
 * Pays one e-faktura from the account it was dropped on, after the user confirms label and amount.
 */
public class QuickEpaymentActivity extends AbstractSignActivity {

    private static final String DATA_ACCOUNT_ID = QuickEpaymentActivity.class.getName() + ".AccountId";
    private static final String DATA_INVOICE = QuickEpaymentActivity.class.getName() + ".Invoice";
    private static final String TAG_CONFIRM_DIALOG = QuickEpaymentActivity.class.getName() + ".ConfirmDialog";
    private static final int REQUEST_CODE_CONFIRM_PAY = 130;

    public static Intent getLauncherIntent(Context context, Account account, EFakturaModel invoice) {
        return addExtras(new Intent(context, QuickEpaymentActivity.class), account, invoice);
    }

    /**
     * Shared with the Eika subclass, so both launchers store the same extras; account must not be
     * null because its id is read here.
     */
    static Intent addExtras(Intent intent, Account account, EFakturaModel invoice) {
        intent.putExtra(DATA_ACCOUNT_ID, account.getId());
        intent.putExtra(DATA_INVOICE, invoice);
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.epayment_title;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isEpayment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog fragment shown before recreation is restored by the fragment manager, so
        // showing it again would stack a second copy.
        if (savedInstanceState == null) {
            final EFakturaModel invoice = getInvoice();
            // The message puts the label on its first line and the amount on the second.
            GenericDialog.newConfirmationWithStringInstance(getString(R.string.epayment_pay_action),
                    invoice.getLabel() + "\n" + getBankConfiguration().formatAmount(invoice.getAmount(), false),
                    REQUEST_CODE_CONFIRM_PAY).show(getSupportFragmentManager(), TAG_CONFIRM_DIALOG);
        }
    }

    private EFakturaModel getInvoice() {
        return (EFakturaModel) getIntent().getSerializableExtra(DATA_INVOICE);
    }

    @Override
    public void questionOk(int requestCode) {
        if (requestCode != REQUEST_CODE_CONFIRM_PAY) {
            super.questionOk(requestCode);
            return;
        }
        final EFakturaModel invoice = getInvoice();
        // The debtor is the account chosen at launch, taken from the intent and not from the
        // invoice.
        invoice.setDebtorResourceId(getIntent().getStringExtra(DATA_ACCOUNT_ID));
        showProgressIndicator();
        EPaymentService.payEFaktura(new AbstractTransactionResponseListener(this) {
            @Override
            public void success(StatusMessage result) {
                // A non-empty server status message is shown in addition to the fixed success
                // text, not instead of it.
                if (result != null && !TextUtils.isEmpty(result.getStatusMsg())) {
                    DefaultToast.showLongToast(result.getStatusMsg());
                }
                DefaultToast.createText(QuickEpaymentActivity.this, R.string.epayment_success_label, Toast.LENGTH_LONG).show();
            }

            @Override
            public void error(NetworkError networkError, StatusMessage result) {
                super.error(networkError, result);
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                finish();
            }
        }, invoice);
    }

    @Override
    public void questionCancelled(int requestCode) {
        // Cancelling the pay dialog leaves nothing more to show, so the activity closes without
        // paying.
        if (requestCode == REQUEST_CODE_CONFIRM_PAY) {
            finish();
        } else {
            super.questionCancelled(requestCode);
        }
    }
}
