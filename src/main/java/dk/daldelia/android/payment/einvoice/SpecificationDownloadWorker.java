/*
 * Downloads the PDF specification of an e-invoice and reports through Callback, with each callback
 * guarded by hasCallback. getPdf signals start, then asks EInvoiceService for a specification. On
 * success it form-encodes the certificate and ticket into a POST body and starts DownloadPdf with
 * the link, that body and a file name built from the creditor name. The background task checks
 * that the file stays inside the app's external Downloads directory, replaces any existing file
 * and delegates the transfer to SpecificationDownloader.DownloadFile. onPostExecute then reports
 * that the worker is done.
 */
package dk.daldelia.android.payment.einvoice;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSpecification;
import dk.daldelia.android.payment.einvoice.service.EInvoiceService;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Worker class for downloading pdf files of e-invoices
 */

public class SpecificationDownloadWorker extends AbstractWorker<SpecificationDownloadWorker.Callback> {
    private static final String TAG = "SpecificationDownloadWorker";

    public static SpecificationDownloadWorker newInstance() {
        return new SpecificationDownloadWorker();
    }

    public void getPdf(final EInvoiceSE eInvoice) {

        if (hasCallback()) {
            getCallback().onWorkerStarted();
        }

        EInvoiceService.getSpecification(new AbstractResponseListener<EInvoiceSpecification>(this) {
            @Override
            public void success(EInvoiceSpecification eInvoiceSpecification) {
                // When the specification or its ticket is null, no download starts.
                if (eInvoiceSpecification != null && eInvoiceSpecification.getTicket() != null) {

                    String postParameters;

                    try {
                        // The catch also receives a ClassCastException if the creditor resource is
                        // not a PaymentResourceCreditorPaymentCard, and both cases end in
                        // onWorkerError.
                        postParameters = "cert=" + URLEncoder.encode(eInvoiceSpecification.getCertificate(), "UTF-8") + "&ticket=" + URLEncoder.encode(eInvoiceSpecification.getTicket(), "UTF-8");
                        // The argument order must match how doInBackground reads files[0],
                        // files[1] and files[2].
                        new DownloadPdf().execute(eInvoiceSpecification.getLink(), postParameters, ((PaymentResourceCreditorPaymentCard) eInvoice.getCreditorResource()).getCreditorName() + ".pdf");
                    } catch (Exception e) {
                        Log.w(TAG, "Unable to encode data");
                        if (hasCallback()) {
                            getCallback().onWorkerError();
                        }
                    }
                }
            }

            @Override
            public void error(NetworkError networkError, EInvoiceSpecification errorResult) {
                // Base error handling runs before the worker reports the error.
                super.error(networkError, errorResult);

                if (hasCallback()) {
                    getCallback().onWorkerError();
                }
            }
        }, eInvoice.getEinvoice());
    }

    private class DownloadPdf extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... files) {

            String targetPdf = files[0];
            String params = files[1];
            String fileName = files[2];

            // getExternalFilesDir can return null when storage is unavailable; isInDirectory then
            // checks against the canonical current directory.
            File direct = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

            File file = new File(direct, fileName);

            // Rejects names that resolve outside the directory, such as a creditor name containing
            // "../". An IOException during the check counts as outside.
            boolean inDirectory;
            try {
                inDirectory = isInDirectory(direct, file);
            } catch (IOException e) {
                inDirectory = false;
            }
            if (!inDirectory) {
                Log.w(TAG, "Invalid file name");
                if (hasCallback()) {
                    getCallback().onPdfDownloadFailed();
                }
                return null;
            }

            // An older file of the same name is replaced. A failure to create the file is only
            // logged, and the download is still attempted.
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.w(TAG, "Unable to create file");
            }

            if (SpecificationDownloader.DownloadFile(targetPdf, file, params)) {

                if (hasCallback()) {
                    // Called from the background thread, like onPdfDownloadFailed.
                    getCallback().onPdfDownloaded(file.getPath());
                }
            } else {
                if (hasCallback()) {
                    getCallback().onPdfDownloadFailed();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread after every doInBackground outcome, including the early return
            // for an invalid name.
            if (hasCallback()) {
                getCallback().onWorkerDone();
            }
        }
    }

    /**
     * The separator is appended before comparing, so with base /a/Downloads the file
     * /a/Downloads/x.pdf passes but /a/Downloads2/x.pdf fails, since it does not start with
     * "/a/Downloads/".
     */
    private static boolean isInDirectory(File directory, File file) throws IOException {
        String basePath = (directory != null ? directory : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    public interface Callback {
        void onWorkerStarted();

        void onWorkerDone();

        void onWorkerError();

        void onPdfDownloaded(String filePath);

        void onPdfDownloadFailed();
    }
}
