/*
 * Hosts the e-invoice list fragment, giving it the invoices from the launch intent. Selecting an
 * invoice opens the form activity for a result, and a RESULT_OK result makes the list fragment
 * reload.
 */
package dk.daldelia.android.payment.einvoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;

/**
 * Activity which displays a list of EInvoice.
 */
public class SEEInvoiceListActivity extends AbstractSEEInvoiceActivity implements SEEInvoiceListFragment.Callback {

    /**
     * Links the form activity's result back to onActivityResult.
     */
    private static final int REQUEST_CODE_EINVOICE_FORM = 455;
    /**
     * Intent extra key for the invoice array that getEInvoices reads.
     */
    private static final String DATA_EINVOICE = SEEInvoiceListActivity.class.getName() + "DATA_EINVOICE";
    private static final String TAG_EINVOICE_LIST_FRAGMENT = SEEInvoiceListActivity.class.getName() + "TAG_EINVOICE_LIST_FRAGMENT";

    public static Intent getLauncherIntent(final Context context) {
        return new Intent(context, SEEInvoiceListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the list
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // During initial setup, plug in the list fragment.
            getSupportFragmentManager().beginTransaction()
                    .add(
                            getMainContentFrameResourceId(),
                            SEEInvoiceListFragment.newInstance(getEInvoices()),
                            TAG_EINVOICE_LIST_FRAGMENT
                    )
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_EINVOICE_FORM && resultCode == Activity.RESULT_OK) {
            ((SEEInvoiceListFragment) getSupportFragmentManager().
                    findFragmentByTag(TAG_EINVOICE_LIST_FRAGMENT)).loadEInvoicesAndRefreshView();
        }
    }

    @Override
    public void onEInvoiceSelected(EInvoiceSE eInvoice) {
        // Launches with the wrapped EInvoice rather than the EInvoiceSE wrapper itself.
        startActivityForResult(SEEInvoiceFormActivity.getLauncherIntent(this, eInvoice.getEinvoice()), REQUEST_CODE_EINVOICE_FORM);
    }

    private EInvoiceSE[] getEInvoices() {
        return (EInvoiceSE[]) getIntent().getSerializableExtra(DATA_EINVOICE);
    }
}
