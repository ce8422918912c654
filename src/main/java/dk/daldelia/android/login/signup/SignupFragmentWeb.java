/*
 * Runs a web-based signup flow inside a WebView and turns its final redirect into a callback to
 * the hosting activity. On first creation it clears cookies and cache, turns on JavaScript and DOM
 * storage, asks CoreService for the app configuration and loads the configured signup URL with the
 * current language appended. MyWebViewClient watches each navigation. A URL with the auto-logoff
 * marker reports a timeout. A URL with the interception scheme and host is read for user, password
 * and agreement id and reported as done instead of being loaded. Page start and finish are passed
 * on as loading state, and the WebView history is saved and restored when the fragment is
 * recreated.
 */
package dk.daldelia.android.login.signup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.login.R;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SignupFragmentWeb extends AbstractTaskFragment {

    /**
     * Starts with '?', so it opens the query string after the configured URL; for example
     * ".../signup" with language "da" becomes ".../signup?chosenLanguage=da".
     */
    private static final String CHOSEN_LANGUAGE = "?chosenLanguage=";

    private static final String SIGNUP_INTERCEPTION_PROTOCOL = "sdc";
    private static final String SIGNUP_INTERCEPTION_URL = "signup";

    /**
     * Query parameter names read from the intercepted redirect URL.
     */
    private static final String SIGNUP_INTERCEPTION_USER = "userId";
    private static final String SIGNUP_INTERCEPTION_PASSWORD = "password";
    private static final String SIGNUP_INTERCEPTION_AGREEMENTID = "agreementId";

    private static final String TAG_CERTIFICATE_ERROR = "TAG_CERTIFICATE_ERROR";

    /**
     * Implemented by the hosting activity; every call comes from the configuration response or
     * from MyWebViewClient callbacks.
     */
    interface Callback {
        void noURL();

        /**
         * error is false only when user, password and agreementID are all non-empty and the first
         * path segment is "ok".
         */
        void signUpFlowDone(String user, String password, String agreementID, boolean error);

        void signUpTimeout();

        void pageLoading(boolean isLoading);
    }

    private Callback listener;
    private WebView signupWebView;

    static SignupFragmentWeb newInstance() {
        return new SignupFragmentWeb();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement Callback, or this cast throws ClassCastException when the
        // fragment attaches.
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the indicator again when isRunning reports true, so a configuration request
        // started before the pause stays visible.
        if (isRunning()) {
            showProgressIndicator();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation the saved history is restored instead of fetching the configuration again;
        // signupWebView is then non-null, so the initialization below is skipped.
        if (savedInstanceState != null) {
            signupWebView = (WebView) findViewById(R.id.signup_webview);
            signupWebView.setWebViewClient(new MyWebViewClient());
            signupWebView.restoreState(savedInstanceState);
        }

        if (signupWebView == null) {
            initializeWebViewAndLoadWebviewStart();
        }
    }

    /**
     * Cookies and cache are cleared before anything is loaded, so each fresh signup starts without
     * an earlier session. The page itself loads only after the configuration arrives.
     */
    private void initializeWebViewAndLoadWebviewStart() {
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeSessionCookie();
        signupWebView = (WebView) findViewById(R.id.signup_webview);
        signupWebView.setWebViewClient(new MyWebViewClient());
        signupWebView.clearCache(true);

        CookieManager.getInstance().setAcceptThirdPartyCookies(signupWebView, true);
        WebSettings mWebsettings = signupWebView.getSettings();
        mWebsettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebsettings.setJavaScriptEnabled(true);
        mWebsettings.setDomStorageEnabled(true);
        signupWebView.setWebChromeClient(new WebChromeClient());
        getSignupUrl();
    }

    private void getSignupUrl() {
        // The indicator stays on until done() runs for this request.
        runAndShowProgressIndicator();

        CoreService.getAppConfiguration(new AbstractResponseListener<AppConfigurationModel>(this) {

            @Override
            public void success(AppConfigurationModel bankResult) {
                // A null result returns without loading a page or notifying the listener; done()
                // still hides the indicator.
                if (bankResult == null) {
                    return;
                }

                // A missing or empty signup URL is reported through noURL instead of loading a
                // page.
                if (TextUtils.isEmpty(bankResult.getSignUpUrl())) {
                    listener.noURL();
                } else {
                    // Appends the language code of the app locale, e.g. "en".
                    signupWebView
                            .loadUrl(bankResult.getSignUpUrl()
                                    + CHOSEN_LANGUAGE
                                    + MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage());
                }
            }

            @Override
            public void done() {
                super.done();
                stopAndHideProgressIndicator();
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {

        private static final String AUTOLOGOFF_INTERCEPTION = "autologoff=yes";
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                // Checked before any URI parsing, and it matches the marker anywhere in the URL,
                // query included.
                if (url.contains(AUTOLOGOFF_INTERCEPTION)){
                    listener.signUpTimeout();
                    return true;
                }

                Uri currentUri = Uri.parse(url);

                // Returning true below keeps the WebView from trying to load the custom scheme.
                if (currentUri.getScheme().equals(SIGNUP_INTERCEPTION_PROTOCOL) &&
                        currentUri.getHost().equals(SIGNUP_INTERCEPTION_URL) && currentUri != null) {
                    String user = currentUri
                            .getQueryParameter(SIGNUP_INTERCEPTION_USER);
                    String password = currentUri
                            .getQueryParameter(SIGNUP_INTERCEPTION_PASSWORD);
                    String agreementID = currentUri
                            .getQueryParameter(SIGNUP_INTERCEPTION_AGREEMENTID);

                    // Only the user id is URL-decoded; password and agreementID are passed on as
                    // getQueryParameter returns them.
                    if (!TextUtils.isEmpty(user)) {
                        try {
                            user = URLDecoder.decode(user, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            Log.d("Error decoding userId", ""
                                    + e.getStackTrace());
                        }
                    }
                    String pathSegment = currentUri.getPathSegments().get(0)
                            .toString();
                    if (!TextUtils.isEmpty(user)
                            && !TextUtils.isEmpty(password)
                            && !TextUtils.isEmpty(agreementID)
                            && pathSegment.equals("ok")) {
                        listener.signUpFlowDone(user, password,
                                agreementID, false);
                    } else {
                        listener.signUpFlowDone(user, password,
                                agreementID, true);
                    }
                    return true;
                }
            }
            // Any other URL is left to the WebView to load normally.
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Only a reported primary error hides the progress indicator and is logged.
            if (error != null && error.hasError(error.getPrimaryError())) {
                stopAndHideProgressIndicator();
                Log.d(TAG_CERTIFICATE_ERROR, error.toString());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A failed load of an auto-logoff URL counts as a timeout too; other load errors are
            // only logged.
            if(failingUrl.contains(AUTOLOGOFF_INTERCEPTION)){
                listener.signUpTimeout();
            } else {
                Log.d("Error in SignupFragment", "Error loading URL");
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Paired with onPageFinished so the activity can show and hide its own loading state
            // for each page.
            listener.pageLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            listener.pageLoading(false);
        }
    }

    /**
     * Does nothing when there is no history; canWebviewGoBack tells the caller whether this will
     * have any effect.
     */
    public void navigateBack() {
        if (signupWebView != null && signupWebView.canGoBack()) {
            signupWebView.goBack();
        }
    }

    public boolean canWebviewGoBack() {
        if (signupWebView != null) {
            return signupWebView.canGoBack();
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The history stored here is what onActivityCreated restores when the fragment is
        // recreated.
        signupWebView.saveState(outState);
    }
}
