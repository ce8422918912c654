/*
 * Requests an e-invoice agreement ticket from EInvoiceService for the provider id stored in the
 * arguments, and once it arrives opens the ticket's sign-up link in an embedded WebView by POSTing
 * the ticket as a form body. The running state from AbstractTaskFragment blocks overlapping
 * requests and brings the progress indicator back on resume. Network errors go to the host
 * activity, which must implement Callback. Inside the page, mailto, tel and sms links are handed
 * to other apps as intents; every other link loads in the WebView.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.EfakturaSETicket;
import dk.daldelia.android.paymentagreement.service.EInvoiceService;
import dk.daldelia.android.responses.StatusMessageApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CreateEfakturaSEWebviewFragment extends AbstractTaskFragment {

    private static final String TAG = "CreateEfakturaSEWebviewFragment";

    /**
     * The key is prefixed with the class name so it cannot clash with other keys in the same
     * arguments bundle.
     */
    private static final String ARG_PROVIDER_ID = CreateEfakturaSEWebviewFragment.class.getName() + "_PROVIDER_ID";
    private WebView mWebView;

    private Callback callback;

    public static CreateEfakturaSEWebviewFragment newInstance(String providerId) {
        CreateEfakturaSEWebviewFragment fragment = new CreateEfakturaSEWebviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PROVIDER_ID, providerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast runs at attach time, so a host that does not implement Callback fails here with
        // a ClassCastException rather than later, when an error is reported.
        callback =  (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_efaktura_se_webview_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createAgreement();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the request is still in flight when the fragment resumes, for example after returning
        // from another screen, the indicator is shown again.
        if (isRunning()) {
            showProgressIndicator();
        }
    }

    void createAgreement() {
        // The isRunning guard stops a second request from starting while one is pending.
        if (isRunning()) {
            return;
        }

        runAndShowProgressIndicator();

        EInvoiceService.createEinvoiceAgreementSE(new AbstractResponseListener<EfakturaSETicket>(this) {
            // success() only records the ticket; the WebView is started from done(), after the
            // indicator is hidden and stopped() has cleared the running state. When done() follows
            // an error, success is still false, so no page is loaded.
            boolean success = false;
            EfakturaSETicket ticket = null;
            @Override
            public void success(EfakturaSETicket ticket) {
                success = true;
                this.ticket = ticket;
            }

            @Override
            public void error(NetworkError error, EfakturaSETicket defaultValue) {
                callback.error(new StatusMessageApi(error.getTitle(), error.getMessage()));
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                stopped();
                if (success) {
                    startWebview(ticket);
                }
            }
        }, getArguments().getString(ARG_PROVIDER_ID));

    }

    private void startWebview(EfakturaSETicket ticket) {
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCachePath(getActivity().getCacheDir().getPath());
        mWebView.getSettings().setAppCacheEnabled(true);

        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setAllowContentAccess(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("WebViewSE", "shouldOverrideUrlLoading(String): " + url);
                // Both overloads go through the same helper, so links behave the same whether the
                // WebView calls the String or the WebResourceRequest variant.
                return overrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("WebViewSE", "shouldOverrideUrlLoading(WebRequest): " + request.getUrl().toString());
                return overrideUrlLoading(request.getUrl().toString());
            }

            private boolean overrideUrlLoading(String url) {
                // mailto:, tel: and sms: links are handed to external apps instead of the webview
                Intent intent = null;
                // A mailto link becomes an ACTION_SEND with to, body, subject and cc. The
                // message/rfc822 type makes the chooser list mail apps.
                if (MailTo.isMailTo(url)) {
                    final MailTo mailTo = MailTo.parse(url);
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo.getTo()});
                    intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                    intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                    intent.putExtra(Intent.EXTRA_CC, mailTo.getCc());
                    intent.setType("message/rfc822");
                } else
                if (url.startsWith("tel")) {
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                } else
                if (url.startsWith("sms")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                // Returning true tells the WebView the link was handled. Returning false lets the
                // WebView load the URL itself, which also happens when no installed app can handle
                // the intent.
                if (intent != null) {
                    try {
                        Log.d("WebViewSE", "Starting intent action: " + intent.getAction());
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException ex) {
                        Log.d(TAG, "activity not found for url [" + url + "]");
                    }
                }

                return false;
            }
        });

        final CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted so that a session set by the sign-up site is kept across its page
        // loads.
        cookieManager.setAcceptCookie(true);
        String params = null;
        try {
            // The ticket is URL-encoded as a form field; a ticket "a b/c" becomes
            // "ticket=a+b%2Fc".
            params = "ticket=" + URLEncoder.encode(ticket.getTicket(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("WebViewSE", "startWebView with url " + ticket.getSignupLink());
        // postUrl sends params as the body of a POST to the sign-up link instead of placing the
        // ticket in the URL.
        mWebView.postUrl(ticket.getSignupLink(), params.getBytes());
    }

    /**
     * Implemented by the host activity to receive request failures as a title and message.
     */
    public static interface Callback {
        void error(StatusMessageApi result);

    }

}
