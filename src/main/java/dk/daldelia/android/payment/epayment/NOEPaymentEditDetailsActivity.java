/*
 * Edit screen for an EFakturaModel payment that adds a view-invoice menu item and copies text
 * edits into the debtor message. An EPaymentInvoiceWorker fragment is added without a container
 * the first time the activity starts and found again by tag after recreation, so one worker stays
 * in use. Choosing the menu item shows a progress dialog and asks the worker to open the invoice;
 * the worker's done callback closes the dialog.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.wizard.AbstractTextFragment;

public class NOEPaymentEditDetailsActivity extends DefaultEPaymentEditDetailsActivity implements EPaymentInvoiceWorker.Callback {

    private EPaymentInvoiceWorker mInvoiceWorker;

    private static final String TAG_WORKER = NOEPaymentEditDetailsActivity.class.getName() + ".Worker";

    static Intent getLauncherIntent(Context context, Page page, EPaymentViewModel details) {
        return addExtra(new Intent(context, NOEPaymentEditDetailsActivity.class), page, details);
    }

    /**
     * Writes the page and the payment details as extras under the keys defined by the superclass.
     */
    static Intent addExtra(Intent intent, Page page, EPaymentViewModel details) {
        intent.putExtra(EXTRA_PAGE, page);
        intent.putExtra(EXTRA_EPAYMENT, details);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            mInvoiceWorker = EPaymentInvoiceWorker.newInstance();
            getSupportFragmentManager().beginTransaction().add(mInvoiceWorker, TAG_WORKER).commit();
        } else {
            // After recreation the fragment manager restores the worker itself, so it is looked up
            // by tag rather than added a second time.
            mInvoiceWorker = (EPaymentInvoiceWorker) getSupportFragmentManager().findFragmentByTag(TAG_WORKER);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.epayment_edit_menu_no, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private EFakturaModel getEFakturaModel() {
        EPaymentViewModel baseDetails = getDetails();
        if (baseDetails != null && baseDetails instanceof EFakturaModel) {
            return (EFakturaModel) baseDetails;
        }
        return null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_view_invoice) {
            showProgressDialog(R.string.epayment_welcome_downloadAndOpenPDF_label);
            // The progress dialog stays up until the worker reports through done.
            mInvoiceWorker.openInvoice(getEFakturaModel(), getDetails().getLabel());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void done() {
        cancelProgressDialog();
    }

    @Override
    public void onTextChanged(AbstractTextFragment fragment, String value, boolean ok) {
        super.onTextChanged(fragment, value, ok);
        // Every text change goes into the debtor resource's message after the superclass handles
        // it, whichever fragment sent it and whatever the ok flag is.
        getDetails().getDebtorResource().setMessage(value);
    }
}
