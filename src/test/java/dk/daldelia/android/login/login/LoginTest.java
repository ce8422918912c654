/*
 * Tests the app's log-in under Robolectric against a bank test server, from app start to the
 * dashboard: PIN entry, choosing an agreement, a forced PIN change, push token registration,
 * log-out and change of user, and sign-up on a web page. The helpers put the start state into
 * preferences, type digits by clicking keypad keys, and follow the app from screen to screen.
 * nextIntent polls for the next started intent, next builds that screen with setup, and finished
 * waits for a screen to close and hands its result to the screen that opened it. Other test
 * classes reuse returningCustomer, type and dashboard.
 */
package dk.daldelia.android.login.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static dk.daldelia.android.investment.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.List;
import java.util.Scanner;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.keyboard.NumberKeyView;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.launch.WelcomeLaunchActivity;
import dk.daldelia.android.login.signup.SignupActivityWeb;
import dk.daldelia.android.login.R;
import dk.daldelia.android.pushmessage.ShadowFirebaseInstanceId;
import dk.daldelia.android.pushmessage.service.PushService;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/** Logging in on the log-in screen the app opens: PIN on the keypad, then the agreement, then the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    /** Waits at most 30 seconds for {@code from} to open the next screen of the app, and shows it. */
    static Activity next(final Activity from) throws Exception {
        // Robolectric only records startActivity calls, so the next screen is built here from the
        // recorded intent's class name and taken through setup.
        final Intent next = nextIntent(from);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    /** Waits at most 30 seconds for {@code from} to open the next screen of the app: the intent that opens it. */
    static Intent nextIntent(final Activity from) throws Exception {
        // Polls every 20 ms for up to 30 s, idling the main looper each time so posted work and
        // callbacks run; returns null if nothing was started by then.
        final long end = System.currentTimeMillis() + 30_000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(from).getNextStartedActivity();
            // An intent without a component names no screen of the app, so it is dropped and the
            // loop keeps waiting.
            if (next != null && next.getComponent() == null) {
                next = null; // the system's permission request, outside the app
            }
        }
        return next;
    }

    /** Waits at most 30 seconds for {@code screen} to finish, then hands its result to {@code opener}. */
    static void finished(final Activity screen, final Activity opener) throws Exception {
        final long end = System.currentTimeMillis() + 30_000;
        // Same polling as nextIntent, but on the screen's finishing flag.
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Failing here means the screen did not finish within 30 s.
        assertTrue(screen.isFinishing());
        // receiveResult hands the finished screen's result code and data to the opener's
        // onActivityResult, which Robolectric does not do by itself.
        shadowOf(opener).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** Types {@code pin} on the keypads under {@code view}. */
    public static void type(final View view, final String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns each character into its key value, so "2468" presses keys 2, 4, 6
            // and 8 in order.
            press(view, digit - '0');
        }
    }

    private static void press(final View view, final int digit) {
        // Only numeric-type keys with that value are clicked; keys of other types are passed over.
        if (view instanceof NumberKeyView && ((NumberKeyView) view).getNumericValue() == digit
                && ((NumberKeyView) view).getType() == NumberKeyView.KeyType.numeric) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            // Depth-first over every child: each matching numeric key under the view is clicked,
            // so two keypads under one view would both get the press.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                press(((ViewGroup) view).getChildAt(i), digit);
            }
        }
    }

    /** The screens the app opens for a returning customer, from its start to the log-in screen. */
    public static List<Activity> returningCustomer(final String userId) throws Exception {
        // Set before the launch: the welcome pages are marked as seen, a logged-in app version is
        // stored, and so is the user id, so the app starts as it would for a returning customer.
        PreferenceUtils.editPreferences(editor -> editor
                .putBoolean(PreferenceUtils.PreferenceKeys.welcomePagesShown.name(), true)
                .putString(PreferenceUtils.PreferenceKeys.loggedInAppVersion.name(), "8.3.1")
                .putString(PreferenceUtils.PreferenceKeys.username.name(), userId));
        // launch returns the screens in the order the app opened them; callers take the last one.
        return AppStartTest.launch(LoginActivity.class);
    }

    /** A returning customer's log-in screen, from the app's start, with the PIN keypad shown. */
    static Activity loginScreen(final String userId) throws Exception {
        final List<Activity> screens = returningCustomer(userId);
        final Activity login = screens.get(screens.size() - 1);
        // A visible keypad shows the log-in screen is ready for the PIN.
        assertEquals(View.VISIBLE, login.findViewById(R.id.numericKeyboard).getVisibility());
        return login;
    }

    /** A returning customer with one agreement logged in on the keypad from the app's start: the dashboard it lands on. */
    public static Activity dashboard(final String userId, final String pin) throws Exception {
        final Activity login = loginScreen(userId);
        type(login.findViewById(R.id.numericKeyboard), pin);
        // With a single agreement the PIN leads straight to the dashboard, with no agreement
        // screen in between.
        return next(login);
    }

    @Test
    public void pinOnTheKeypadThenAnAgreementLandsOnTheLoggedInDashboard() throws Exception {
        final Activity login = loginScreen("10000002");
        type(login.findViewById(R.id.numericKeyboard), "2468");

        final Activity agreements = next(login);
        assertTrue(agreements instanceof AgreementsActivity);
        final ListView list = agreements.findViewById(android.R.id.list);
        // This customer has two agreements; the second, at position 1, is clicked with a view
        // built by the adapter.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        // The agreements screen finishes with its result, and the log-in screen goes on to the
        // dashboard once it has that result.
        finished(agreements, login);
        final Activity dashboard = next(login);
        assertTrue(dashboard instanceof DashboardActivity);
        assertTrue(MobilebankApplication.isLoggedIn());
        // Erhvervskonto is expected to appear once the chosen agreement is in use.
        assertTrue(AppStartTest.texts(dashboard).contains("Erhvervskonto"));
    }

    @Test
    public void logInRegistersThePushTokenWithTheBank() throws Exception {
        final Activity login = loginScreen("10000001");
        type(login.findViewById(R.id.numericKeyboard), "1234");
        assertTrue(next(login) instanceof DashboardActivity);

        // The bank's record for this device must hold the same token the push service holds.
        final java.util.Map<String, Object> device = server.getBank().device(MobilebankApplication.getDeviceId_2());
        assertEquals(PushService.getMessageServiceToken(), device.get("messageServiceToken"));
        // syncRequired being false means no registration is left outstanding after the log-in.
        assertFalse(PushService.syncRequired());
    }

    @Test
    public void logInLandsOnTheDashboardWhenThePushTokenCannotBeHad() throws Exception {
        // unreachable is a static flag; finally resets it, so a failing assertion cannot leave it
        // on for later tests.
        ShadowFirebaseInstanceId.unreachable = true;
        try {
            final Activity login = loginScreen("10000001");
            type(login.findViewById(R.id.numericKeyboard), "1234");
            assertTrue(next(login) instanceof DashboardActivity);
            // The log-in still reaches the dashboard, with the registration marked as still
            // needed.
            assertTrue(PushService.syncRequired());
        } finally {
            ShadowFirebaseInstanceId.unreachable = false;
        }
    }

    @Test
    public void theLogInKeyDoesNotSendARefusedPinAgain() throws Exception {
        final Bank.Customer customer = server.getBank().customers.get("10000001");
        final NumericKeyboard keys = loginScreen("10000001").findViewById(R.id.numericKeyboard);
        // 9999 is not this customer's PIN; the wait needs both the bank's try count at 1 and the
        // key enabled again before the click.
        type(keys, "9999");
        await(() -> customer.pinTries == 1 && keys.getPrimaryButton().isEnabled());
        keys.getPrimaryButton().performClick();
        await(() -> keys.getPrimaryButton().isEnabled());
        // Clicking the log-in key after the refusal must not make a second try, so the count is
        // still 1.
        assertEquals(1, customer.pinTries);
    }

    @Test
    public void aPinTheBankAsksToChangeIsChangedOnTheWayToTheDashboard() throws Exception {
        final Activity login = loginScreen("10000003");
        // The bank asks this customer to change the PIN, so the next screen is the PIN change
        // screen.
        type(login.findViewById(R.id.numericKeyboard), "1111");

        final Activity changePin = next(login);
        assertTrue(changePin instanceof ChangePinActivity);
        final NumericKeyboard keyboard = changePin.findViewById(R.id.numericKeyboard);
        // The new PIN is typed twice, once to enter it and once to confirm it; only then is the
        // primary button expected to be enabled.
        type(keyboard, "5678");
        type(keyboard, "5678");
        assertTrue(keyboard.getPrimaryButton().isEnabled());
        keyboard.getPrimaryButton().performClick();

        finished(changePin, login);
        assertTrue(next(login) instanceof DashboardActivity);
        // The bank now holds the new PIN for this customer.
        assertEquals("5678", server.getBank().customers.get("10000003").pin);
    }

    @Test
    public void logOutThenChangeUserForgetsTheCustomer() throws Exception {
        final Activity login = loginScreen("10000001");
        type(login.findViewById(R.id.numericKeyboard), "1234");
        final Activity dashboard = next(login);
        // clickMenuItem returns true when the menu item was handled.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_logout));
        assertFalse(MobilebankApplication.isLoggedIn());

        // After log-out the dashboard opens a logged-out screen, and its log-in item opens the
        // log-in screen again.
        final Activity loggedOut = next(dashboard);
        assertTrue(shadowOf(loggedOut).clickMenuItem(R.id.action_login));
        final Activity again = next(loggedOut);
        ((Toolbar) again.findViewById(R.id.loginToolbar)).getMenu().performIdentifierAction(R.id.action_changeuser, 0);
        // Idling lets the confirmation dialog show before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final long end = System.currentTimeMillis() + 30_000;
        // Waits up to 30 s for the user-name field to exist and be visible; the assertTrue inside
        // the loop fails the test once time runs out.
        while (again.findViewById(R.id.username) == null || again.findViewById(R.id.username).getVisibility() != View.VISIBLE) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stored user name is gone, so the app no longer knows the customer.
        assertNull(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, null));
    }

    @Test
    public void signingUpOnTheBanksPageLogsTheNewCustomerIn() throws Exception {
        final List<Activity> screens = AppStartTest.launch(WelcomeLaunchActivity.class);
        final Activity welcome = screens.get(screens.size() - 1);
        welcome.findViewById(R.id.firstlaunch_signup_button).performClick();
        final Activity signup = next(welcome);
        assertTrue(signup instanceof SignupActivityWeb);

        final WebView page = signup.findViewById(R.id.signup_webview);
        final long end = System.currentTimeMillis() + 30_000;
        while (shadowOf(page).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The browser's part: the form sent, and the link the bank's page leads to handed to the app's web view.
        final String form = shadowOf(page).getLastLoadedUrl().replaceFirst("\\?.*", "");
        // With \A as the delimiter, next() returns the whole reply as one token.
        final String reply = new Scanner(new URL(form + "/customer?name=Ole+Jensen&phone=%2B4540404040&pin=4321")
                .openStream(), "UTF-8").useDelimiter("\\A").next();
        // With DOTALL, the greedy leading .* makes this pick the last href in the reply.
        final String ok = reply.replaceFirst("(?s).*href=\"([^\"]*)\".*", "$1");
        // A true result means the app's own web view client takes the link instead of the web view
        // loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ok));

        // The sign-up screen goes on to the log-in screen, which then goes on to the dashboard
        // under the new customer's name.
        final Activity login = next(signup);
        assertTrue(next(login) instanceof DashboardActivity);
        assertEquals("Ole Jensen", MobilebankApplication.getMobilbankApplication().getCurrentCustomername());
    }
}
