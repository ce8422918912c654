/*
 * Embeds a web page in a widget and hides the widget when the device is offline or the page fails
 * to load; the page address, title and optional timeout come from the widget arguments. On
 * creation the WebView is configured and a cached shared session is fetched, and only when that
 * arrives is its key set as a cookie and the page loaded. A three-step state makes the first page
 * start report running and arm a timer that hides the widget once the timeout passes, and the
 * matching finish cancel that timer, copy the page title to the header and report done. Link taps
 * go to the dialer, a mail app or an external browser screen, and page file inputs open a chooser
 * whose result returns through onActivityResult.
 */
package dk.daldelia.mobilebank.widget;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractSilentResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.SharedSession;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.util.AndroidObjectFactory;
import dk.daldelia.android.util.ConnectionChecker;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.mobilebank.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CustomWebWidget extends AbstractWidget {

    /** The Constant TAG */
    private static final String TAG = CustomWebWidget.class.getSimpleName() + "_TAG";

    /**
     * Keys into the widget's argument map, read in onWidgetCreated and getTitle.
     */
    private static final String CUSTOM_URL_KEY = "url";
    private static final String CUSTOM_TITLE_KEY = "title";
    private static final String CUSTOM_TIMEOUT_KEY = "timeout";

    /**
     * Camera captures for uploads are written to this subfolder of the public pictures directory;
     * the request code tags the chooser so onActivityResult can recognise its result.
     */
    private static final String CAPTUREDIMAGE_FOLDER = "CapturedImages";
    private static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * Milliseconds an unfinished initial load may take before the widget is hidden; stays 0,
     * meaning no timer is armed, when the argument is absent.
     */
    private int timeout;

    /**
     * Posts work back onto the UI thread.
     */
    private Handler handler;

    /**
     * File URI that the camera intent was told to write to; handed to the page when the chooser
     * returns OK without any selected data.
     */
    private Uri mCapturedImageURI = null;
    /**
     * Armed only on the first page start with a positive timeout, and released by cancelTimer.
     */
    private Timer timer;

    /**
     * Callback from the page's file input, held until the chooser result arrives;
     * handleUploadMessages invokes it once and clears it.
     */
    private ValueCallback<Uri[]> mUploadMessages;

    private WebView webView;
    private String url;
    private String title;
    /**
     * Set by load errors and cleared only by onRefresh; while it is set, shouldOverrideUrlLoading
     * stops intercepting links and the WebView follows them itself.
     */
    private boolean hasError;

    /**
     * Leaves NOT_STARTED only once and is never reset, so the timer, running() and done() belong
     * to the first load alone; refreshes and later navigations do not repeat them.
     */
    private StateInitialLoad mStateInitialLoad = StateInitialLoad.INITIAL_LOAD_NOT_STARTED;

    public CustomWebWidget(final String id, final boolean expanded, final Map<String, Object> arguments) {
        super(id, expanded, arguments);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.webview, parent, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        // The casts require title and url to be strings and a present timeout to be an Integer,
        // since the (int) cast unboxes it.
        title = (String) getArgument(CUSTOM_TITLE_KEY);
        url = (String) getArgument(CUSTOM_URL_KEY);

        if (getArgument(CUSTOM_TIMEOUT_KEY) != null) {
            timeout = (int) getArgument(CUSTOM_TIMEOUT_KEY);
        }
        webView = (WebView) findViewById(R.id.fragmentWebView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes a WidgetConfig instance to page scripts under the global name WidgetConfig, so
        // the page can call setWidgetHeight to resize the widget.
        webView.addJavascriptInterface(new WidgetConfig(), "WidgetConfig");

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        // hide zoomcontrol feature on webView
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // With multiple windows supported, links that target a new window reach onCreateWindow in
        // the chrome client instead of loading in this view.
        webView.getSettings().setSupportMultipleWindows(true);

        webView.setWebChromeClient(createWebChromeClient());
        webView.setWebViewClient(createWebClient());

        // The page is loaded only from the session callback, and only for a non-null session; a
        // null result leaves the WebView empty.
        getSharedSession();

        setVisibility();

    }

    private WebViewClient createWebClient() {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mStateInitialLoad == StateInitialLoad.INITIAL_LOAD_NOT_STARTED) {
                    mStateInitialLoad = StateInitialLoad.INITIAL_LOAD_IN_PROGRESS;
                    // Created in a WebViewClient callback, so it posts to the UI thread; the timer
                    // task runs on the Timer's own thread and WidgetConfig's calls arrive on a
                    // WebView thread, and both need it to touch views.
                    handler = new Handler();
                    if (timeout > 0) {
                        timer = new Timer();
                        // Example: with timeout 5000, if onPageFinished has not cancelled the
                        // timer within 5 seconds, the task posts a call that hides the whole
                        // widget.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getRootView().setVisibility(View.GONE);
                                    }
                                });
                            }
                        }, timeout);
                    }

                    running();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the finish that follows the first start completes the state, whether or not
                // errors occurred along the way.
                if (mStateInitialLoad == StateInitialLoad.INITIAL_LOAD_IN_PROGRESS) {
                    mStateInitialLoad = StateInitialLoad.INITIAL_LOAD_DONE;

                    cancelTimer();

                    // The header then shows the loaded document's title instead of the title
                    // argument returned by getTitle.
                    setTitle(view.getTitle());

                    done();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e(TAG, request.getUrl() + " : " + error.toString());

                // Any failed request, subresources included, marks the widget failed and hides it.
                hasError = true;
                getRootView().setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Status 400 or above hides the widget only when it is for the configured page
                // itself: the request URL equals url, ignoring case, with or without one trailing
                // slash. Example: a 404 on url + "/" hides it, while a 404 for an image on that
                // page does not.
                if (errorResponse.getStatusCode() >= 400) {
                    if (request.getUrl().toString().toLowerCase().equals(url.toLowerCase() + '/') ||
                            request.getUrl().toString().toLowerCase().equals(url.toLowerCase())) {

                        Log.e(TAG, request.getUrl() + " : " + errorResponse.getStatusCode() + ": " + errorResponse.getReasonPhrase());

                        hasError = true;
                        getRootView().setVisibility(View.GONE);
                    }
                }
                // Regardless of status, an error received while offline also hides the widget.
                if(!isConnected()) {
                    getRootView().setVisibility(View.GONE);
                }
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e(TAG, "ReceivedSSLError - view: " + view.getUrl() + ", error: " + error.toString());
                // Cancelling aborts the load; the error flag is set but the widget stays visible
                // unless the device is offline.
                handler.cancel();
                hasError = true;

                if(!isConnected()) {
                    getRootView().setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only while error-free and online are links intercepted: tel: opens the dialer,
                // mailto: a mail app, and anything else opens WebViewActivity with an external
                // browser configuration; returning true stops this view loading it. Otherwise
                // false lets the WebView navigate in place.
                if ((hasError == false) && (isConnected())) {
                    if (url.startsWith("tel:")) {
                        openDialer(url);
                    } else if (url.startsWith("mailto:")) {
                        openMail(url);
                    } else {

                        WebViewActivity.WebViewConfiguration configuration = WebViewActivity.WebViewConfiguration.getExternalBrowserConfiguration(url, null);
                        final Intent launcherIntent = WebViewActivity.getLauncherIntent(getContext(), configuration);
                        startActivity(launcherIntent);
                    }

                    return true;
                }
                return false;
            }
        };
    }

    private WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // The hit test of the element last touched decides the action: a phone number,
                    // an email address or a link is handed to the dialer, mail or an ACTION_VIEW
                    // intent, and other types are ignored. Returning false reports that no window
                    // was created, so resultMsg is never sent.
                    WebView.HitTestResult result = view.getHitTestResult();
                    Context context = view.getContext();
                    String data = result.getExtra();
                    switch (result.getType()) {
                        case WebView.HitTestResult.PHONE_TYPE: //PhoneNumber
                            openDialer("tel:"+data);
                            break;
                        case WebView.HitTestResult.EMAIL_TYPE: //Email
                            openMail("mailto:" + data);
                            break;
                        case WebView.HitTestResult.SRC_ANCHOR_TYPE: //Link
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                            context.startActivity(i);
                            break;
                    }
                    return false;
                }

                @Override
                public boolean onShowFileChooser(
                        WebView webView, ValueCallback<Uri[]> filePathCallback,
                        WebChromeClient.FileChooserParams fileChooserParams) {

                    // Returning true tells the WebView this app will deliver the chosen files
                    // through the held callback later, once the chooser activity returns.
                    mUploadMessages = filePathCallback;

                    CustomWebWidget.this.openFileChooser();

                    return true;
                }
            };
    }

    @Override
    protected CharSequence getTitle() {
        // Reads the title argument; after the first load finishes, setTitle overwrites the header
        // text with the page's title.
        return (CharSequence) getArgument(CUSTOM_TITLE_KEY);
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return 0;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return null;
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
    public void onRefresh() {
        // Clears the error, re-checks connectivity and reloads url without fetching the shared
        // session again; since the load state is already DONE, no timer, running() or done()
        // follow.
        hasError = false;
        setVisibility();
        webView.loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes are ignored, and a null callback means no chooser is pending.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessages) {
                return;
            }
            handleUploadMessages(resultCode, intent);
        }
    }

    private void getSharedSession() {
        // Only the cached session is requested; success passes the key on, while a null result
        // skips loading altogether.
        CoreService.getCachedSharedSession(new AbstractSilentResponseListener<SharedSession>() {
            @Override
            public void success(final SharedSession result) {
                if (result != null) {
                    setCookieAndLoadUrl(result.getSharedSessionKey());
                }
            }

            @Override
            public void done() {
                super.done();
            }
        });
    }

    private void setCookieAndLoadUrl(final String sharedSession) {
        // A null or empty key skips the cookie but the page is still loaded.
        if (!TextUtils.isEmpty(sharedSession)) {
            setSharedSessionCookie(sharedSession);
        }

        webView.loadUrl(url);

        // Margins are in pixels, 50 below and 0 above; the cast requires the WebView's parent
        // layout to supply MarginLayoutParams.
        ViewGroup.MarginLayoutParams MyLayoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

        MyLayoutParams.bottomMargin = 50;
        MyLayoutParams.topMargin = 0;

        webView.setLayoutParams(MyLayoutParams);
    }

    private void setSharedSessionCookie(final String sharedSession) {
        if (sharedSession != null) {
            final CookieManager cookieManager = CookieManager.getInstance();
            // The session key is used as the cookie string as-is with ";path=/" appended and set
            // for url, so the cookie applies to every path on that host.
            String siteCookies = sharedSession + ";path=/";

            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(url, siteCookies);
        }
    }

    private class WidgetConfig {
        @JavascriptInterface
        public void setWidgetHeight(final String height) {
            // JavaScript interface calls arrive on a WebView background thread, so the layout
            // change is posted to the UI thread through handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.MarginLayoutParams MyLayoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                    // The height from the page is taken as pixels. A non-numeric value is
                    // ignored and the current height is kept.
                    try {
                        MyLayoutParams.height = Integer.parseInt(height);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    webView.setLayoutParams(MyLayoutParams);
                }
            });
        }
    }

    private void setTitle(final String t) {
        final View widgetHeader = getWidgetHeader();
        // Requires the header view to contain a TextView with id widgetTitle.
        final TextView widgetTitle = (TextView) widgetHeader.findViewById(R.id.widgetTitle);

        widgetTitle.setText(t);
    }

    // we cancel the timer
    private void cancelTimer() {
        // Does nothing when no timer was armed; nulling the field makes a second call a no-op.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void openMail(final String url) {
        // The mailto URL is split into recipient, subject, body and cc for an ACTION_SEND intent;
        // the message/rfc822 type directs the chooser toward email apps.
        final MailTo mailTo = MailTo.parse(url);

        final Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        mailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        mailIntent.putExtra(Intent.EXTRA_CC, mailTo.getCc());

        startActivity(mailIntent);
    }

    private void openDialer(final String url) {
        // ACTION_DIAL only fills the number into the dialer; the user must still place the call.
        final Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

        startActivity(dialerIntent);
    }

    private void openFileChooser() {
        try {
            // Builds a chooser of a content picker for any file type plus a camera capture offered
            // as an extra initial choice, writing to IMG_ followed by the current milliseconds and
            // .jpg in the captures folder.
            String storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File file = new File(storage, CAPTUREDIMAGE_FOLDER);
            if (!file.exists()) {
                file.mkdirs();
            }

            File imageFile = new File(file + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
            mCapturedImageURI = Uri.fromFile(imageFile);

            final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");

            Intent chooserIntent = Intent.createChooser(i, getResources().getString(R.string.app_filechooser_title));
            Parcelable[] parcelableArray = { captureIntent };
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcelableArray);

            startActivityForResult(FILECHOOSER_RESULTCODE, chooserIntent);
        } catch (Exception e) {
            // Any failure, such as storage errors or a missing activity, is reported with a short
            // toast.
            DefaultToast.showShortToast(getResources().getString(R.string.app_filechooser_open_error));
        }
    }

    private void handleUploadMessages(int resultCode, Intent intentData) {
        // Stays null when the result is not OK; passing null to the callback tells the WebView the
        // selection was cancelled.
        Uri[] results = null;

        try {
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (intentData != null) {
                    // If there is not data, then we may have taken a photo
                    String dataString = intentData.getDataString();
                    ClipData clipData = intentData.getClipData();

                    // More than one selected file - returning ClipData
                    if (clipData != null) {
                        // Multiple selected files arrive as ClipData, each item contributing its
                        // URI in order.
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }

                    // Only one selected file - returning intentData
                    if (dataString != null) {
                        // When both are present, the single data string replaces the ClipData list
                        // built above.
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }

                // If the file wasn't selected, nor captured, fallback to the capturedImageUri
                if (results == null) {
                    // OK with no data string and no ClipData is treated as a camera capture,
                    // delivering the URI the camera was told to write to.
                    results = new Uri[]{mCapturedImageURI};
                }
            }
        } catch (Exception e) {
            // On an exception, whatever results were built so far, possibly null, are still
            // delivered below.
            DefaultToast.showShortToast(getResources().getString(R.string.app_filechooser_import_error));
        }

        // Invoked once per onShowFileChooser; clearing the field makes any later result return
        // early in onActivityResult.
        mUploadMessages.onReceiveValue(results);
        mUploadMessages = null;
    }

    private boolean isConnected() {
        return ConnectionChecker.getInstance(getContext(), AndroidObjectFactory.getInstance()).isConnected();
    }

    private void setVisibility() {
        if (isConnected()) {
            // Connectivity alone decides visibility here; an earlier error hide is undone when the
            // device is online.
            getRootView().setVisibility(View.VISIBLE);
        } else {
            getRootView().setVisibility(View.GONE);
        }
    }

    // Init state for onPageStarted()
    enum StateInitialLoad {

        /**
         * NOT_STARTED until the first onPageStarted, IN_PROGRESS until the next onPageFinished,
         * then DONE for the rest of the widget's life.
         */
        INITIAL_LOAD_NOT_STARTED,
        INITIAL_LOAD_IN_PROGRESS,
        INITIAL_LOAD_DONE;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(Context context) {
        return null;
    }
}
