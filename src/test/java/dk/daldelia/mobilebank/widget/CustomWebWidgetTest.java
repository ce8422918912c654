package dk.daldelia.mobilebank.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    private static void loadedUrls(final View view, final List<String> urls) {
        if (view instanceof WebView) {
            // Null for a WebView that has loaded nothing; a WebView's own children are not
            // searched.
            urls.add(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                loadedUrls(((ViewGroup) view).getChildAt(i), urls);
            }
        }
    }

    @Test
    public void dashboardWebWidgetLoadsItsPageWithTheSharedSession() throws Exception {
        // The bank with web widgets on its dashboard (app id 9217).
        PreferenceUtils.editPreferences(editor -> editor.putString(PreferenceUtils.PreferenceKeys.appIdOverwrite.name(), "9217"));
        // The preference is written before the restart, so the app's onCreate starts with the
        // other bank.
        AppStartTest.restartProcess();
        TestLogIn.logIn("10000001", "1234");
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false)).setup().get();

        final List<String> urls = new ArrayList<>();
        final long end = System.currentTimeMillis() + 10_000;
        while (!urls.contains(OVERVIEW_TOP) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // Collected anew each round, so only the WebViews shown now count.
            urls.clear();
            loadedUrls(dashboard.getWindow().getDecorView(), urls);
        }
        System.out.println(urls);
        assertTrue(urls.contains(OVERVIEW_TOP));
        // getCookie gives null when no cookie is set, and matches below then throws
        // NullPointerException.
        final String cookie = CookieManager.getInstance().getCookie(OVERVIEW_TOP);
        System.out.println(cookie);
        // The whole cookie string must match: one SHAREDSESSION of 32 lowercase hex digits and no
        // other cookie.
        assertTrue(cookie.matches("SHAREDSESSION=[0-9a-f]{32}"));
    }
}
