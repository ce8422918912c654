/*
 * Shows a signing dialog that hosts a WebView running the BankID web client. onCreateDialog builds
 * the dialog around the web view and adds a neutral cancel button; onStart attaches that button's
 * real click handling and clears window flags so the page can take input. When otpReadyforInput is
 * called, the web view is configured and loads the signing client with the session's headers. The
 * page reports progress by navigating to URLs with scheme sdc and host bankid, which
 * MyWebViewClient intercepts: status 1 leads to a collect through listener.otpSubmitted, and any
 * other status hides the progress indicator.
 */
package dk.daldelia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.AbstractService;

import java.io.IOException;

import org.springframework.http.HttpHeaders;

public class BankId2SignDialog extends AbstractSigningFragment {

    /**
     * Field initializers run in order, so conf must be declared before bankId2Url, which reads it.
     */
    private BankConfiguration conf = MobilebankConfiguration.getInstance();

    /**
     * For example, a base URL B and bank name N give B/N/logon/bankidjs/getSigningWebClient/v1.
     */
    private final String bankId2Url = conf.getBaseURL() + "/" + conf.getName() +  "/logon/bankidjs/getSigningWebClient/v1";

    private WebView bankIdWebView;

    public static BankId2SignDialog newInstance() {
        BankId2SignDialog fragment = new BankId2SignDialog();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(R.layout.dialog_bankid2_sign, null);

        bankIdWebView = root.findViewById(R.id.fragmentWebView);

        builder.setView(root);

        // A button set through the builder closes the dialog on every click. The empty listener
        // only makes the button exist so that onStart can replace its click handling with one that
        // may keep the dialog open.
        builder.setNeutralButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing, the click is handled in onStart
            }
        });

        builder.setTitle(R.string.sign_bankidmobile_dialog_title);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Buttons exist only once the dialog is shown, which happens in super.onStart, so the
        // lookup has to come after that call.
        final AlertDialog alertDialog = (AlertDialog) getDialog();

        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When cancelling is not allowed the click does nothing and the dialog stays open;
                // otherwise it closes and reports the cancellation.
                if (isCancable()) {
                    dismiss();
                    listener.otpCancelled();
                }
            }
        });

        // clear window flags so the web view can take focus and input
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }


    @Override
    public void otpReadyforInput() {
        hideProgressIndicator();
        // bankIdWebView is assigned in onCreateDialog, so this depends on the dialog having been
        // created first.
        initializeWebViewAndLoadWebviewStart();
    }


    /**
     * Continue transaction with a collect when notified by the web client
     */
    public void bankId2Collect() {
        // The indicator stays visible while the listener performs the collect call.
        showProgressIndicator();
        listener.otpSubmitted();
    }

    private void initializeWebViewAndLoadWebviewStart() {

        // Configure the client to use when opening URLs
        bankIdWebView.setWebViewClient(new MyWebViewClient());

        // Configure the webview settings, like allowing javascript
        bankIdWebView.clearCache(true);
        WebSettings settings = bankIdWebView.getSettings();
        // Together with clearCache, this makes every load fetch the web client again instead of
        // using a stored copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // enable for debug console
        bankIdWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("WebChromeClient", "cm.message: " + cm.message() + " from line " + cm.lineNumber() + " of " + cm.sourceId() + ", level: " + cm.messageLevel().ordinal());
                // Returning false keeps the default console handling after the log line.
                return false;
            }

        });

        // load the bankid handshake url from the bank
        HttpHeaders headers = new HttpHeaders();
        try {
            // Fills the headers from the session handler. If that fails, the error is only logged
            // and the page is loaded with whatever headers were added.
            AbstractService.getSessionHandler().doWithHeaders(headers);
        } catch (IOException e) {
            Log.e("BankId2SignDialog", "cookiehandling in webviews", e);
        }

        // toSingleValueMap keeps one value per header name, because loadUrl accepts only a flat
        // map.
        bankIdWebView.loadUrl(bankId2Url, headers.toSingleValueMap());
    }


    private class MyWebViewClient extends WebViewClient {

        private final String TAG = MyWebViewClient.class.getSimpleName();
        private static final String TAG_CERTIFICATE_ERROR = "TAG_CERTIFICATE_ERROR";

        /**
         * The scheme and host of the callback URLs that the web client uses to report status.
         */
        private static final String INTERCEPTION_PROTOCOL = "sdc";
        private static final String BANKID_INTERCEPTION_URL = "bankid";
        private static final String BANKID_INTERCEPTION_STATUS = "status";

        /**
         * Intercepts the status callbacks from the BankID web client.
         * @param view
         * @param url
         * @return Returning true means that you must handle the url yourself
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading: " + url);

            if (url != null) {

                Uri uri = Uri.parse(url);

                String protocol = uri.getScheme();
                String action = uri.getHost();

                // Only URLs with scheme sdc and host bankid are read as status reports.
                if (uri != null && (protocol.equals(INTERCEPTION_PROTOCOL) && action.equals(BANKID_INTERCEPTION_URL))) {

                    // For example, status=1 gives 1 and a collect, while status=undefined gives -1
                    // and only hides the progress indicator.
                    int status = (uri.getQueryParameter(BANKID_INTERCEPTION_STATUS).equalsIgnoreCase("undefined") ? -1 : Integer.parseInt(uri.getQueryParameter(BANKID_INTERCEPTION_STATUS)) );

                    switch (status) {
                        case -1:
                        case 0:
                            hideProgressIndicator();
                            break;
                        // continue with a collect call
                        case 1:
                            bankId2Collect();
                            break;
                        // Any other number, such as 2, is logged and treated like 0.
                        default:
                            Log.e(TAG, "Unsupported BankId status " +status);
                            hideProgressIndicator();
                    }
                }
            }

            // Returning true for every URL stops the web view from following any navigation the
            // page starts, whether or not it was a status report.
            return true;
        }


        @Override
        public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {

            Log.d(TAG_CERTIFICATE_ERROR, error.toString());
            if (error != null && error.hasError(error.getPrimaryError())) {
                Log.d(TAG_CERTIFICATE_ERROR, error.toString());
            }
        }

        /**
         * These callbacks only log and then keep the default WebViewClient behaviour.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "BankId2SignDialog Fragment - onReceivedError: " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "BankId2SignDialog Fragment - onPageStarted: " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "BankId2SignDialog Fragment - onPageFinished: " + url);
            super.onPageFinished(view, url);
        }


    }
}
