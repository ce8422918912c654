/*
 * Robolectric tests for the web widgets on a bank's dashboard. overviewTop sets the app id
 * override to 9217, restarts the process, logs in, opens the dashboard and polls its view tree
 * until it finds the WebView whose last loaded URL is the overview-top page. The first test then
 * reads the cookie that CookieManager holds for that URL. The second test drives the page's client
 * callbacks and its WidgetConfig JavaScript interface through reflection. Each test ends the app
 * process in tearDown.
 */
package dk.daldelia.mobilebank.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** A bank whose dashboard holds custom web widgets: each loads its page with the shared session of the app. */
@RunWith(RobolectricTestRunner.class)
public class CustomWebWidgetTest {

    private static final String OVERVIEW_TOP = "https://www2.regional.example/mobile/widget/overview-top";

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    /**
     * Walks the tree depth-first and appends every WebView it meets. The WebView check comes first
     * because WebView is itself a ViewGroup, so the walk never descends into a WebView's own
     * children.
     */
    private static void collectWebViews(final View view, final List<WebView> webViews) {
        if (view instanceof WebView) {
            webViews.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectWebViews(((ViewGroup) view).getChildAt(i), webViews);
            }
        }
    }

    /** The bank with web widgets on its dashboard (app id 9217), logged in: the web view that loaded the overview's top page. */
    private static WebView overviewTop() throws Exception {
        PreferenceUtils.editPreferences(editor -> editor.putString(PreferenceUtils.PreferenceKeys.appIdOverwrite.name(), "9217"));
        AppStartTest.restartProcess();
        TestLogIn.logIn("10000001", "1234");
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false)).setup().get();

        final List<WebView> webViews = new ArrayList<>();
        // Polls for up to 10 seconds. Every 20 ms it runs the work waiting on the main looper,
        // then gathers the WebViews afresh, because the dashboard can add widgets between passes.
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // Clearing first drops WebViews found in earlier passes, so each pass sees only the
            // current tree.
            webViews.clear();
            collectWebViews(dashboard.getWindow().getDecorView(), webViews);
            for (final WebView webView : webViews) {
                if (OVERVIEW_TOP.equals(shadowOf(webView).getLastLoadedUrl())) {
                    return webView;
                }
            }
        }
        // This is reached only when no WebView loaded OVERVIEW_TOP within the time limit; the
        // first test turns that into a failure through assertNotNull.
        return null;
    }

    @Test
    public void dashboardWebWidgetLoadsItsPageWithTheSharedSession() throws Exception {
        assertNotNull(overviewTop());
        final String cookie = CookieManager.getInstance().getCookie(OVERVIEW_TOP);
        System.out.println(cookie);
        // The whole string must match: exactly one SHAREDSESSION pair with 32 lowercase hex
        // characters. Any extra cookie for that URL fails the match.
        assertTrue(cookie.matches("SHAREDSESSION=[0-9a-f]{32}"));
    }

    @Test
    public void pageGivingAHeightThatIsNoNumberKeepsTheWidgetsHeight() throws Exception {
        final WebView webView = overviewTop();
        final WebViewClient page = shadowOf(webView).getWebViewClient();
        // The client callbacks are invoked by hand in the order a page load would call them, and
        // only then is the JavaScript interface looked up.
        page.onPageStarted(webView, OVERVIEW_TOP, null);
        page.onPageFinished(webView, OVERVIEW_TOP);
        final Object widgetConfig = shadowOf(webView).getJavascriptInterface("WidgetConfig");
        // setAccessible allows the reflective call even when the interface's class is not public.
        final Method setWidgetHeight = widgetConfig.getClass().getMethod("setWidgetHeight", String.class);
        setWidgetHeight.setAccessible(true);

        // Worked case: "320" sets the widget's height to 320, then "auto" is not a number, so the
        // height must stay 320. Idling the main looper after each call runs any waiting work
        // before the next step.
        setWidgetHeight.invoke(widgetConfig, "320");
        shadowOf(Looper.getMainLooper()).idle();
        setWidgetHeight.invoke(widgetConfig, "auto");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(320, webView.getLayoutParams().height);
    }
}
