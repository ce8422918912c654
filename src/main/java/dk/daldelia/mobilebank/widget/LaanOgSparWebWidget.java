/*
 * Shows a web page in a widget and, on a short tap of the page or the footer's open-app item,
 * fetches a shared session and opens a fixed landing page outside the app with the session value
 * Base64-encoded into the query. The page address comes from the url argument and is loaded on
 * creation and again on refresh, with running() and done() reported around every page load. The
 * widget is hidden when the configured page itself answers with an HTTP status above 400. Opening
 * is gated on isRunning(), so repeated taps while a request is pending are discarded.
 */
package dk.daldelia.mobilebank.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.SharedSession;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.mobilebank.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class LaanOgSparWebWidget extends AbstractWidget {

    /** The Constant TAG */
    private static final String TAG = LaanOgSparWebWidget.class.getSimpleName() + "_TAG";
    private static final String CUSTOM_URL_KEY = "url";
    /**
     * Fixed target of the external open; the encoded session value is appended as the ssToken
     * query parameter.
     */
    private static final String APP_LANDINGPAGE_URL = "https://www.bank.example/zapp";
    private String mUrl;
    private WebView mWebView;
    private boolean mHasError;
    /**
     * Part of the last fetched session key after its first "=", or null; read when the session
     * request completes.
     */
    private String mSharedSessionKeys;

    public LaanOgSparWebWidget(String id, boolean expanded, Map<String, Object> arguments) {
        super(id, expanded, arguments);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.webview, parent, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        mUrl = (String) getArgument(CUSTOM_URL_KEY);

        mWebView = (WebView) findViewById(R.id.fragmentWebView);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        // hide zoomcontrol feature on webView
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Unlike a first-load gate, running() and done() are reported for every page start
                // and finish, including navigations inside the page.
                running();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                done();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only statuses strictly above 400 count, so a plain 400 is ignored; the URL must
                // equal mUrl or mUrl + "/" exactly, case included, so errors of subresources leave
                // the widget visible.
                if(errorResponse.getStatusCode() > 400) {
                    if (request.getUrl().toString().equals(mUrl + '/') || request.getUrl().toString().equals(mUrl)) {
                        Log.e(TAG, request.getUrl() + " : " + errorResponse.getStatusCode() + ": " + errorResponse.getReasonPhrase());

                        getRootView().setVisibility(View.GONE);
                        mHasError = true;
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e(TAG, "ReceivedSSLError - view: " + view.getUrl() + ", error: " + error.toString());
                // Cancelling aborts the load; the widget stays visible and no error flag is set.
                handler.cancel();
            }
        });

        mWebView.loadUrl(mUrl);

        // Zero bottom margin and a top margin of -1 pixel pull the view up one pixel; the cast
        // requires the parent layout to supply MarginLayoutParams.
        ViewGroup.MarginLayoutParams MyLayoutParams = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();

        MyLayoutParams.bottomMargin = 0;
        MyLayoutParams.topMargin = -1;

        mWebView.setLayoutParams(MyLayoutParams);

        // Handle short taps on the web view via a TouchListener
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            // A press released within 200 ms counts as a tap: down then up after 150 ms opens the
            // app, after 250 ms it is treated as a scroll or long press and ignored. Returning
            // false lets the WebView still receive every event.
            private static final int MAX_CLICK_DURATION = 200;
            private long startClickTime;

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if(v.getId() == R.id.fragmentWebView) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            startClickTime = Calendar.getInstance().getTimeInMillis();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                            if (clickDuration < MAX_CLICK_DURATION) {
                                //click event has occurred
                                fetchSharedSessionKeyAndOpenApp();
                            }
                        }
                    }
                }

                return false;
            }
        });

    }

    @Override
    protected CharSequence getTitle() {
        // The header title comes from a string resource; this widget ignores any title argument.
        return getResources().getString(R.string.laanogspar_widget_contact_header);
    }

    @Override
    public void onRefresh() {
        // Reloads mUrl only; the client reports running and done again for the new load.
        mHasError = false;
        mWebView.loadUrl(mUrl);
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.laan_og_spar_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Only the open-app item is handled; other items return false to the toolbar.
                if (item.getItemId() == R.id.laanOgSpar_widget_action_open_app){
                    fetchSharedSessionKeyAndOpenApp();
                    return true;
                }
                return false;
            }
        };
    }

    private void fetchSharedSessionKeyAndOpenApp(){
        // Discard any click if a previous click have not been handled (in case multiple clicks are submitted)
        if(isRunning()){
            return;
        }

        // Marked running before the request so the isRunning() check above rejects further taps
        // until done() is called in the completion.
        running();

        // Fetches the session afresh rather than from cache. success keeps the text after the
        // first "=": a key "name=value" yields "value", and a key with no "=" is kept whole
        // because indexOf returns -1.
        CoreService.getSharedSession(new AbstractResponseListener<SharedSession>(this) {
            @Override
            public void success(SharedSession result) {
                if (result != null && result.getSharedSessionKey() != null) {
                    String sharedSessionString = result.getSharedSessionKey();
                    mSharedSessionKeys = sharedSessionString.substring(sharedSessionString.indexOf("=") + 1);
                } else {
                    mSharedSessionKeys = null;
                }
            }

            @Override
            public void done() {
                // The browser is opened from done, not success, so it opens whenever done is
                // invoked, with the value success stored or, if success was not called, the value
                // from an earlier fetch.
                super.done();
                LaanOgSparWebWidget.this.done();
                openBrowser(APP_LANDINGPAGE_URL, mSharedSessionKeys);
            }
        });
    }

    private String getBase64encodedString(String string) {
        String base64String;
        try {
            // UTF-8 bytes encoded without line breaks, e.g. "abc" gives "YWJj"; a null input
            // throws inside the try and yields an empty string.
            base64String = Base64.encodeToString(string.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d("getBase64encodedString", e.toString());
            base64String = "";
        }
        return base64String;
    }

    private void openBrowser(String url, String sharedSessionKeys) {
        String base64encodedString = getBase64encodedString(sharedSessionKeys);
        // The URL opens in whichever app handles ACTION_VIEW for it; a null session value gives an
        // empty ssToken parameter.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "?ssToken=" + base64encodedString));
        startActivity(i);
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration configuration) {
        return true;
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel operationalStatusConfiguration) {
        return true;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(Context context) {
        return null;
    }
}
