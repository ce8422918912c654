/*
 * Fetches the viewing URL of an e-invoice and opens it in WebViewActivity, or shows a long toast
 * when no URL comes back. Callback.done tells the host that the request has ended, on both the
 * success path and the error path, and each call is guarded by hasCallback because the host may
 * have detached.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.model.EFakturaUrl;
import dk.daldelia.android.payment.epayment.service.EPaymentService;

/**
 * Requests the url of an EFaktura and opens it in the {@link WebViewActivity} when the service execution is
 * successfully done.
 */
public class EPaymentInvoiceWorker extends AbstractWorker<EPaymentInvoiceWorker.Callback> {

    static EPaymentInvoiceWorker newInstance() {
        return new EPaymentInvoiceWorker();
    }

    /**
     * toAccountRecipient is passed as the second argument of the web view's normal configuration,
     * with null as the third.
     */
    void openInvoice(EFakturaModel eFakturaModel, final String toAccountRecipient) {
        EPaymentService
                .getEFakturaUrl(new AbstractResponseListener<EFakturaUrl>(this) {
                    @Override
                    public void success(EFakturaUrl result) {
                        // The host is told first, before the result is inspected, so it can end
                        // its waiting state whatever the outcome.
                        if (hasCallback()) {
                            getCallback().done();
                        }
                        // A null or empty URL ends here: a long toast is shown and no activity is
                        // launched.
                        if (result.getUrl() == null || TextUtils.isEmpty(result.getUrl())) {
                            if (hasCallback()) {
                                getCallback().done();
                            }
                            DefaultToast
                                    .createText(getActivity(), R.string.epayment_welcome_openPDF_empty_label,
                                            Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        // The URL is known to be non-empty here and is opened in the web view with
                        // the normal configuration.
                        Intent launcherIntent = WebViewActivity.getLauncherIntent(getActivity(),
                                WebViewActivity.WebViewConfiguration
                                        .getNormalConfiguration(result.getUrl(), toAccountRecipient, null));
                        startActivity(launcherIntent);

                    }

                    @Override
                    public void error(NetworkError networkException, EFakturaUrl result) {
                        // The host is notified before the base listener's own error handling runs.
                        if (hasCallback()) {
                            getCallback().done();
                        }
                        super.error(networkException, result);
                    }
                }, eFakturaModel);
    }

    interface Callback {
        void done();
    }
}
