package dk.daldelia.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.CoreConfigurationProvider;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.accounttransaction.AccountTransactionConfigurationProvider;
import dk.daldelia.android.dashboard.DashboardConfigurationProvider;
import dk.daldelia.android.dashboard.service.DashboardDomainService;
import dk.daldelia.android.deposit.DepositConfigurationProvider;
import dk.daldelia.android.investment.InvestmentConfigurationProvider;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.payment.PaymentConfigurationProvider;
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfigurationProvider;
import dk.daldelia.android.sharedpayment.SharedPaymentConfigurationProvider;
import dk.daldelia.android.transfer.TransferConfigurationProvider;
import dk.daldelia.android.wallet.WalletConfigurationProvider;
import dk.daldelia.android.wallet.blockcard.BlockcardConfigurationProvider;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.login.launch.LauncherActivity;
import dk.daldelia.android.login.launch.WelcomeLaunchActivity;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.mobilebank.configuration.MobilebankAppConfiguration;

/** The app starts from its launcher with the real Application and opens the screens the state machine decides. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        endProcess();
    }

    /**
     * Robolectric keeps static state between app starts in one JVM, where a device starts a new process: Koin stops
     * and the set-once configuration providers and the bank configuration forget what BankApplication gave them, and
     * the dashboard its cached domains, the investment favourites their archive.
     */
    public static void endProcess() throws Exception {
        // Background tasks end with the process: one holding its result back for a screen of this ended start (the app
        // "in the background") would wait for ever and hold up the task queue of every next start.
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        // Null when no Application was created in this test; then no task can be waiting on it.
        if (app != null) {
            // The field is private, hence reflection. It is raised under the app's monitor, which
            // notifyAll requires (else IllegalMonitorStateException), so every thread waiting on
            // the app wakes and reads the new count.
            final Field started = MobilebankApplication.class.getDeclaredField("startedActivities");
            started.setAccessible(true);
            synchronized (app) {
                started.setInt(app, started.getInt(app) + 1);
                app.notifyAll();
            }
        }
        // What the screens and background tasks of this start still had to do, while the app is whole: a result
        // delivered after the app's state is gone would reach the next start's main looper.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Round 0 always runs; more rounds run only while the main looper has work left, at most
        // 20. Each round waits up to 500 × 10 ms = 5 s for the pool, so a start that never settles
        // ends after about 100 s.
        for (int round = 0; round < 20 && (round == 0 || !shadowOf(Looper.getMainLooper()).isIdle()); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
                Thread.sleep(10);
            }
        }
        // Koin stops and the statics are cleared only after the draining above, so nothing that
        // ran there met a half-ended app.
        GlobalContext.INSTANCE.stopKoin();
        AbstractService.setSessionHandler(null);
        for (Class<?> provider : new Class<?>[]{CoreConfigurationProvider.class, PaymentConfigurationProvider.class,
                TransferConfigurationProvider.class, LoginConfigurationProvider.class, DepositConfigurationProvider.class,
                SharedPaymentConfigurationProvider.class, AccountTransactionConfigurationProvider.class,
                AccountConfigurationProvider.class, BlockcardConfigurationProvider.class,
                DashboardConfigurationProvider.class, PaymentAgreementsConfigurationProvider.class,
                InvestmentConfigurationProvider.class, FavoritesArchive.class, WalletConfigurationProvider.class,
                MobilebankAppConfiguration.class, DashboardDomainService.class}) {
            // Only static non-final fields are set to null; finals keep their values. A static
            // non-final primitive field in a listed class makes set throw
            // IllegalArgumentException. A class that gains such state must join the list to be
            // reset.
            for (Field field : provider.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** The app in a new process, as after MobilebankApplication.logoutAndRestart: this one ends and the
     * Application starts again. */
    public static void restartProcess() throws Exception {
        // The statics are cleared first so onCreate builds them again on the same Application
        // object. Without an Application already made, the call below fails on null.
        endProcess();
        MobilebankApplication.getMobilbankApplication().onCreate();
    }

    /** Starts LauncherActivity and follows the screens it opens until {@code last} shows, waiting at most ten
     * seconds for each next screen. */
    public static List<Activity> launch(final Class<? extends Activity> last) throws Exception {
        final List<Activity> screens = new ArrayList<>();
        // setup() takes the screen through create, start and resume.
        screens.add(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        long end = System.currentTimeMillis() + 10_000;
        // Stops at the first screen of the asked type, or when no new screen came within ten
        // seconds; the list then ends elsewhere and the caller's assertion shows where.
        while (!last.isInstance(screens.get(screens.size() - 1)) && System.currentTimeMillis() < end) {
            final Intent next = shadowOf(screens.get(screens.size() - 1)).getNextStartedActivity();
            // An intent without a component leaves the app; it is printed, and the loop keeps
            // waiting on the same screen.
            if (next != null && next.getComponent() == null) {
                System.out.println("Opens outside the app: " + next);
            } else if (next != null) {
                screens.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get());
                // The ten seconds start again at each new screen, so a long chain may take longer
                // in all.
                end = System.currentTimeMillis() + 10_000;
            } else {
                // The sleep lets background threads finish; idle then runs what they posted to the
                // main looper.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return screens;
    }

    private static String names(final List<Activity> screens) {
        final List<String> names = new ArrayList<>();
        for (Activity screen : screens) {
            names.add(screen.getClass().getSimpleName());
        }
        // List.toString gives "[A, B, C]", the form the tests compare with.
        return names.toString();
    }

    /** The title and the texts of the shown views of a screen, as the user reads them. */
    public static List<String> texts(final Activity screen) {
        final List<String> texts = new ArrayList<>();
        texts.add(String.valueOf(screen.getTitle()));
        addTexts(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void addTexts(final View view, final List<String> texts) {
        // An invisible or gone view hides its whole subtree too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews as well; empty texts are left out. Texts come
        // depth-first, children in layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void returningUserLandsOnTheDashboardAndItsLogIn() throws Exception {
        PreferenceUtils.editPreferences(editor -> editor
                .putBoolean(PreferenceUtils.PreferenceKeys.welcomePagesShown.name(), true)
                .putString(PreferenceUtils.PreferenceKeys.loggedInAppVersion.name(), "8.3.1"));
        final List<Activity> screens = launch(LoginActivity.class);
        final List<String> texts = texts(screens.get(screens.size() - 1));
        System.out.println(texts);
        assertEquals("[LauncherActivity, DashboardActivity, LoginActivity]", names(screens));
        assertTrue(texts(screens.get(1)).containsAll(Arrays.asList("Find us", "Converter")));
    }

    @Test
    public void firstStartShowsTheWelcomePages() throws Exception {
        final List<Activity> screens = launch(WelcomeLaunchActivity.class);
        assertEquals("[LauncherActivity, SplashScreenActivity, WelcomeLaunchActivity]", names(screens));
        final List<String> texts = texts(screens.get(screens.size() - 1));
        System.out.println(texts);
        assertTrue(texts.contains("Velkommen"));
        assertTrue(texts.contains("Log in"));
    }

    @Test
    public void firstStartWithoutTheBankShowsTheWelcomePagesBundledWithTheApp() throws Exception {
        server.stopBank();
        final List<Activity> screens = launch(WelcomeLaunchActivity.class);
        assertEquals("[LauncherActivity, SplashScreenActivity, WelcomeLaunchActivity]", names(screens));
        final List<String> texts = texts(screens.get(screens.size() - 1));
        System.out.println(texts);
        assertTrue(texts.containsAll(Arrays.asList("Velkommen", "Log in")));
    }
}
