/*
 * Logs the test customer in before each test, opens whatever start screen the configuration names,
 * and drives the dashboard's tabs, widgets, menu, refresh, account selector and back button
 * against the rule's bank server. With TalkBack on, it drives the simple menu instead. Every
 * screen built is kept in screens so that tearDown can pause, stop and destroy each one before the
 * process ends. The local idleFor and await sleep in real time while advancing the main looper in
 * small steps, so work posted to it gets handled. Texts are gathered only from visible views, so
 * hidden widget content counts as absent.
 */
package dk.daldelia.android.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.dashboard.model.DomainWidget;
import dk.daldelia.android.dashboard.model.WidgetType;
import dk.daldelia.android.dashboard.service.DashboardDomainService;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The dashboard: its tabs of widgets, its menu, pull to refresh, the account selector, kept collapsed state and
 * the simple menu. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    /**
     * Holds each controller that openStartScreen builds, in the order built, for tearDown to take
     * to the end of its lifecycle.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        TestLogIn.logIn("10000001", "1234");
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        AppStartTest.endProcess();
    }

    /** Opens the screen the configuration opens after logging in, and waits until it shows its tabs or menu. */
    private Activity openStartScreen() throws Exception {
        // The screen class comes from the configuration's default intent, so the same method
        // yields the dashboard or the simple menu depending on the configuration.
        final Intent intent = MobilebankConfiguration.getInstance().getDefaultIntent(MobilebankApplication.getMobilbankApplication());
        final ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(screen);
        final ViewPager tabs = screen.get().findViewById(R.id.container);
        final RecyclerView menu = screen.get().findViewById(R.id.menu_list);
        // The dashboard has a tab pager and the simple menu has a list, and whichever exists must
        // have its adapter before the screen counts as shown.
        await(() -> tabs != null ? tabs.getAdapter() != null : menu.getAdapter() != null);
        // After the adapter appears, idles one more second before returning the screen.
        idleFor(1000);
        return screen.get();
    }

    private static void idleFor(final long millis) throws InterruptedException {
        // Runs on the wall clock: each pass sleeps 20 ms, then advances the main looper by 20 ms,
        // so both background work and delayed main-thread tasks move forward; 1000 ms gives about
        // 50 passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each 50 ms idle for up to 30 seconds, and the final assert
        // fails the test if the condition still does not hold.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idleFor(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The shown domain fragment at a tab position, after selecting that tab. */
    private static DomainFragment tab(final Activity dashboard, final int position) throws InterruptedException {
        final ViewPager pager = dashboard.findViewById(R.id.container);
        // Selecting the tab and idling first lets the pager create that page's fragment before it
        // is looked up.
        pager.setCurrentItem(position);
        idleFor(200);
        // The cast requires the pager's adapter to be an SdcPagerAdapter.
        return ((SdcPagerAdapter) pager.getAdapter()).getRegisteredFragment(position);
    }

    private static ViewGroup widgets(final Fragment domain) {
        return domain.requireView().findViewById(R.id.widgetList);
    }

    /** The shown widget view of the domain whose texts include the title. */
    private static View widget(final Fragment domain, final String title) {
        final ViewGroup widgets = widgets(domain);
        // Returns the first child whose visible texts include the title, or null when no child's
        // texts do.
        for (int i = 0; i < widgets.getChildCount(); i++) {
            if (texts(widgets.getChildAt(i)).contains(title)) {
                return widgets.getChildAt(i);
            }
        }
        return null;
    }

    private static void addTexts(final View view, final List<String> texts) {
        // A view that is not VISIBLE is skipped together with all its children, so collapsed
        // content contributes no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view's own text is added before its children's texts, giving a depth-first order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static List<String> texts(final View view) {
        final List<String> texts = new ArrayList<>();
        addTexts(view, texts);
        return texts;
    }

    /** The class names of the screens the activity started since the last call, the latest first. */
    private static List<String> started(final Activity activity) {
        final List<String> names = new ArrayList<>();
        // Reading the shadow's queue of started intents empties it, so each call sees only the
        // starts since the previous call; an intent with no component is recorded by its string
        // form.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            names.add(next.getComponent() == null ? next.toString() : next.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void everyWidgetOfTheLoggedInTabsIsCreated() throws Exception {
        final Activity dashboard = openStartScreen();
        assertTrue(dashboard instanceof DashboardActivity);
        // The dashboard opens on tab 2 after log-in.
        assertEquals(2, ((ViewPager) dashboard.findViewById(R.id.container)).getCurrentItem());
        final List<String> missing = new ArrayList<>();
        // For each domain, the shown widget count must match the domain's widget list and every
        // listed widget needs a configuration entry. Mismatches are collected so that one assert
        // reports them all, and "[]" means there were none.
        for (int position = 0; position < DashboardDomainService.getDashboardDomains().size(); position++) {
            final ViewGroup shown = widgets(tab(dashboard, position));
            final List<DomainWidget> named = DashboardDomainService.getDomainWidgets(position);
            if (shown.getChildCount() != named.size()) {
                missing.add(position + ": " + shown.getChildCount() + " of " + named.size());
            }
            for (DomainWidget domainWidget : named) {
                if (DashboardConfigurationProvider.getDashboardConfiguration().getWidget(domainWidget) == null) {
                    missing.add(domainWidget.getWidgetType().name());
                }
            }
        }
        assertEquals("[]", missing.toString());
        assertTrue(AppStartTest.texts(dashboard).containsAll(List.of("Investment", "Payments", "Day to day", "Contact")));
    }

    @Test
    public void widgetTheBankSwitchesOffIsLeftOut() throws Exception {
        // Switching the currency widget off on the server before the screen opens removes the
        // converter from the payments tab, leaving three widgets.
        server.getBank().disabledWidgets.add("currency");
        final ViewGroup payments = widgets(tab(openStartScreen(), 1));
        assertEquals(3, payments.getChildCount());
        assertFalse(texts(payments).toString(), texts(payments).contains("Converter"));
    }

    @Test
    public void menuOpensAgreementsAndSettingsThenLogsOutToTheLoggedOutTab() throws Exception {
        final Activity dashboard = openStartScreen();
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_agreements));
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_settings));
        // The two starts come back latest first, so settings is listed before agreements.
        assertEquals(List.of("dk.daldelia.mobilebank.settings.SettingsActivity",
                "dk.daldelia.android.login.login.AgreementsActivity"), started(dashboard));

        // Logging out keeps the same activity open and replaces its tabs with the logged-out ones.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_logout));
        idleFor(500);
        assertFalse(MobilebankApplication.isLoggedIn());
        final List<String> texts = AppStartTest.texts(dashboard);
        assertTrue(texts.toString(), texts.containsAll(List.of("Log in", "Block card", "Find us", "Converter")));
        assertFalse(texts.toString(), texts.contains("Day to day"));
        final Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_logout).isVisible());

        // The logout itself starts the dashboard again; this call also drains the queue before the
        // login check.
        assertTrue(started(dashboard).contains(DashboardActivity.class.getName()));
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_login));
        assertEquals(List.of("dk.daldelia.android.login.login.LoginActivity"), started(dashboard));
        // Clicking every logged-out tab icon together must start the login screen exactly once,
        // because the queue was drained just before.
        final ViewGroup tabs = dashboard.findViewById(R.id.recyclerView);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).findViewById(R.id.tabIcon).performClick();
        }
        assertEquals(List.of("dk.daldelia.android.login.login.LoginActivity"), started(dashboard));
    }

    @Test
    public void pullToRefreshShowsWhatTheBankNowHolds() throws Exception {
        final Activity dashboard = openStartScreen();
        final DomainFragment contact = tab(dashboard, 3);
        await(() -> texts(widgets(contact)).contains("Rådgivning om opsparing"));
        // The meeting is removed on the server only after it has been shown, so only a fresh fetch
        // can make it disappear from the screen.
        server.getBank().customers.get("10000001").agreements.get(0).meetings
                .removeIf(meeting -> "Rådgivning om opsparing".equals(meeting.get("subject")));

        final SwipeRefreshLayout swipe = contact.requireView().findViewById(R.id.dashboardSwipeToRefresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, in place of a pull gesture.
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(() -> !texts(widgets(contact)).contains("Rådgivning om opsparing"));
        // The other meeting must remain, so the refresh replaced the list rather than emptying it.
        assertTrue(texts(widgets(contact)).contains("Gennemgang af dit boliglån"));
        // The refresh indicator must be off once the new data is shown.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void choosingAnAccountInTheSelectorAddsItsTransactionWidget() throws Exception {
        final Activity dashboard = openStartScreen();
        final DomainFragment dayToDay = tab(dashboard, 2);
        final int before = widgets(dayToDay).getChildCount();
        final View choose = dayToDay.requireView().findViewById(R.id.buttonChooseAccount);
        // Waits until the choose button is visible before clicking it.
        await(() -> choose.getVisibility() == View.VISIBLE);
        choose.performClick();
        idleFor(300);
        // The selector is the bottom sheet on the dropzone view, and it must be expanded after the
        // click.
        final BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(dashboard.findViewById(R.id.dropzone));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        final List<String> rows = texts(dashboard.findViewById(R.id.dropzone));
        assertTrue(rows.toString(), rows.containsAll(List.of("Lønkonto", "Opsparing")));

        // Choosing a row must hide the sheet and add exactly one widget to the day-to-day tab.
        tapRow(dashboard.findViewById(R.id.bottomsheetRecyclerView), "Opsparing");
        idleFor(300);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        assertEquals(before + 1, widgets(dayToDay).getChildCount());
        boolean added = false;
        // The stored widget list for tab 2 must now include an account transaction widget.
        for (DomainWidget domainWidget : DashboardDomainService.getDomainWidgets(2)) {
            added |= domainWidget.getWidgetType() == WidgetType.ACCOUNT_TRANSACTION;
        }
        assertTrue(added);
    }

    @Test
    public void backClosesTheSelectorThenLogsOutToTheLoggedOutTab() throws Exception {
        final Activity dashboard = openStartScreen();
        final View choose = tab(dashboard, 2).requireView().findViewById(R.id.buttonChooseAccount);
        await(() -> choose.getVisibility() == View.VISIBLE);
        choose.performClick();
        idleFor(300);
        final BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(dashboard.findViewById(R.id.dropzone));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // The first back press only hides the expanded sheet, and the customer stays logged in.
        dashboard.onBackPressed();
        idleFor(300);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        assertTrue(MobilebankApplication.isLoggedIn());

        // The second back press logs out instead of finishing the activity, which then shows the
        // logged-out tabs.
        dashboard.onBackPressed();
        idleFor(500);
        assertFalse(MobilebankApplication.isLoggedIn());
        assertFalse(dashboard.isFinishing());
        final List<String> texts = AppStartTest.texts(dashboard);
        assertTrue(texts.toString(), texts.containsAll(List.of("Block card", "Find us", "Converter")));
        assertFalse(texts.toString(), texts.contains("Day to day"));
    }

    /** Taps the row of a list that shows the text. */
    private static void tapRow(final ViewGroup list, final String text) {
        // Clicks the first row whose visible texts contain the text; if no row does, it throws an
        // error listing the list's texts.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    @Test
    public void collapsedWidgetStaysCollapsedAfterLoggingInAgain() throws Exception {
        Activity dashboard = openStartScreen();
        final View shown = widget(tab(dashboard, 2), "Accounts");
        await(() -> texts(shown).contains("Lønkonto"));
        final CheckBox expanded = shown.findViewById(R.id.widgetExpandCollapseCheckbox);
        // The accounts widget starts expanded, and clicking its checkbox collapses it.
        assertTrue(expanded.isChecked());
        expanded.performClick();
        // To check that the collapsed state survives, the test logs out, logs in again and opens a
        // new start screen.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_logout));
        idleFor(500);

        TestLogIn.logIn("10000001", "1234");
        dashboard = openStartScreen();
        final View accounts = widget(tab(dashboard, 2), "Accounts");
        // The unchecked box and the missing account name both show the widget stayed collapsed,
        // since texts skips content that is not VISIBLE.
        assertFalse(((CheckBox) accounts.findViewById(R.id.widgetExpandCollapseCheckbox)).isChecked());
        assertFalse(texts(accounts).contains("Lønkonto"));
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    public void withTalkBackTheSimpleMenuListsTheWidgetsAndLogsOut() throws Exception {
        final Context app = MobilebankApplication.getMobilbankApplication();
        // With touch exploration on, the start screen must be the simple menu rather than the
        // dashboard, and the simple-menu preference must be set.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setTouchExplorationEnabled(true);
        final Activity menu = openStartScreen();
        assertTrue(menu instanceof AccessibilityActivity);
        assertTrue(PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.simpleMenuEnabled, false));
        List<String> texts = AppStartTest.texts(menu);
        assertTrue(texts.toString(), texts.containsAll(List.of("Day to day", "Payments", "Settings", "Log out")));

        // Logging out from the menu keeps the same activity, which then shows Log in in place of
        // Log out.
        tapRow(menu.findViewById(R.id.menu_list), "Log out");
        idleFor(500);
        assertFalse(MobilebankApplication.isLoggedIn());
        texts = AppStartTest.texts(menu);
        assertTrue(texts.toString(), texts.contains("Log in"));
        assertFalse(texts.toString(), texts.contains("Log out"));
    }
}
