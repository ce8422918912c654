/*
 * Builds and shows a WebViewConfiguration. getLauncherIntent either hands the URL to another app
 * through ACTION_VIEW or starts this activity with the configuration as a serializable extra.
 * onCreate reads it back, sets the title and inflates the web view into the main content frame. It
 * hides the progress circle when a page finishes loading. With a ticket the URL is loaded by a
 * form POST carrying the URL-encoded ticket; otherwise it is loaded with GET, after the session
 * cookies are copied into the web view when the configuration asks for it.
 */
package dk.daldelia.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows a web page, e.g. an invoice PDF link or the server's build information, with its title in
 * the toolbar.
 */
public class WebViewActivity extends AbstractTaskActivity {

    /**
     * The key is prefixed with the class name so it cannot clash with extras put by other classes.
     */
    private static final String DATA_CONFIGURATION = WebViewActivity.class.getName() + ".DATA_CONFIGURATION";

    /**
     * What to show and how: with the session cookies of the app, with a ticket posted to the page,
     * or in the external browser.
     */
    public static class WebViewConfiguration implements Serializable {
        /**
         * The configuration travels as a serializable Intent extra, so its serialized form must
         * stay readable by onCreate.
         */
        private static final long serialVersionUID = 1L;

        private final String url;
        private final String title;
        private final String ticket;
        /**
         * Read only when ticket is null, because onCreate checks the ticket first.
         */
        private final boolean synchronizeCookies;
        /**
         * Read only in getLauncherIntent; a configuration with this flag never reaches onCreate.
         */
        private final boolean externalBrowser;

        /**
         * The three factories are the only callers, and each sets at most one of a ticket, cookie
         * synchronization or the external browser.
         */
        private WebViewConfiguration(String url, String title, String ticket, boolean synchronizeCookies, boolean externalBrowser) {
            this.url = url;
            this.title = title;
            this.ticket = ticket;
            this.synchronizeCookies = synchronizeCookies;
            this.externalBrowser = externalBrowser;
        }

        /**
         * @param ticket posted to the page when not null
         */
        public static WebViewConfiguration getNormalConfiguration(String url, String title, String ticket) {
            return new WebViewConfiguration(url, title, ticket, false, false);
        }

        /**
         * The page is opened with the cookies of the current session.
         */
        public static WebViewConfiguration getSynchronizedCookiesConfiguration(String url, String title) {
            return new WebViewConfiguration(url, title, null, true, false);
        }

        public static WebViewConfiguration getExternalBrowserConfiguration(String url, String title) {
            return new WebViewConfiguration(url, title, null, false, true);
        }
    }

    /**
     * The configuration must not be null; both branches read its fields.
     */
    public static Intent getLauncherIntent(Context context, WebViewConfiguration configuration) {
        if (configuration.externalBrowser) {
            // The title is not passed on, since the page opens in another app.
            return new Intent(Intent.ACTION_VIEW, Uri.parse(configuration.url));
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(DATA_CONFIGURATION, configuration);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must be started through getLauncherIntent, or the extra is missing and the
        // title check fails.
        final WebViewConfiguration configuration = (WebViewConfiguration) getIntent().getSerializableExtra(DATA_CONFIGURATION);
        // A null title leaves the activity's own title; getTitleId returns 0, so the title comes
        // from here.
        if (configuration.title != null) {
            setTitle(configuration.title);
        }

        // With attachToRoot true, inflate returns the content frame itself, so the lookups below
        // search the whole frame.
        final View root = getLayoutInflater().inflate(R.layout.webview, getMainContentFrame(), true);
        final WebView webView = root.findViewById(R.id.fragmentWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page, including later navigation; the circle simply
                // stays hidden.
                root.findViewById(R.id.progressBarCircle).setVisibility(View.INVISIBLE);
            }
        });

        if (configuration.ticket != null) {
            // The ticket is URL-encoded so that characters such as '&' or '=' cannot split the
            // form field; for example "a b&c" is sent as "a+b%26c". After encoding the body is
            // plain ASCII.
            webView.postUrl(configuration.url, ("ticket=" + encode(configuration.ticket)).getBytes());
        } else {
            if (configuration.synchronizeCookies) {
                // This has to run before loadUrl, so the first request already carries the session
                // cookies.
                AbstractService.getSessionHandler().synchronizeCookiesWithWebView();
            }
            webView.loadUrl(configuration.url);
        }
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch only converts the
            // checked exception.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected int getTitleId() {
        return 0;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // The page is offered whatever services the configuration enables.
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }
}
