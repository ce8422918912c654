/*
 * Tests the notification subscription screens under Robolectric against a bank test server. Every
 * test starts from openList, which logs in and builds the list screen. From there, new
 * notifications come from its floating add menu, moving old notifications and choosing the fee
 * account come from its options menu, and editing starts by tapping an entry. Each screen the list
 * starts is built by hand from the intent it recorded and taken through setup. The list is then
 * waited on for the text the bank's change should bring.
 */
package dk.daldelia.android.messageservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dk.daldelia.android.messagethread.MessageThreadTest.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionMenu;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.android.messageservice.service.MessageService;
import dk.daldelia.android.messagethread.MessageThreadTest;
import dk.daldelia.mobilebank.AppStartTest;

/**
 * The notification subscriptions screen, as the dashboard tile opens it, lists the customer's subscriptions; one
 * created from its new-notification menu is kept by the bank and shown in the list; old SMS and e-mail notifications
 * move to the app; a notice unticked is deleted; the fee account is chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // A new process starts with no subscriptions cached.
        MessageService.resetCache();
        AppStartTest.endProcess();
    }

    /** The list screen, as the dashboard tile opens it, once the customer's subscriptions show. */
    private static Activity openList() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity list = Robolectric.buildActivity(MessageServiceListActivity.class,
                MessageServiceListActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication())).setup().get();
        // Waits until the bank's one subscription shows, so callers get a filled list.
        waitUntil(() -> AppStartTest.texts(list).contains("Letter from the bank"));
        return list;
    }

    @Test
    public void listsAndCreatesASubscription() throws Exception {
        // The bank holds one subscription for the customer: letters from the bank, sent to the app.
        final Activity list = openList();
        // The list's texts are passed as the assertion message, so a failure shows what the screen
        // held.
        assertTrue(AppStartTest.texts(list).toString(), AppStartTest.texts(list).containsAll(
                Arrays.asList("Notifications", "Communication notification", "Letter from the bank")));

        // The user opens the new-notification menu and picks secure messages.
        ((FloatingActionMenu) list.findViewById(R.id.fabMenu)).open(false);
        // Idling the main looper lets the opened menu lay out its buttons before they are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        final ArrayList<View> newSecure = new ArrayList<>();
        // The menu buttons are found by content description, and the first match is tapped.
        list.getWindow().getDecorView().findViewsWithText(newSecure, "Secure messages", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        newSecure.get(0).performClick();
        final Activity form = Robolectric.buildActivity(MessageServiceFormActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(AppStartTest.texts(form).contains("Notify me about new secure messages"));
        form.findViewById(R.id.save_button).performClick();
        // The form is expected to finish after saving; the list is checked for the new entry after
        // that.
        waitUntil(form::isFinishing);
        assertTrue(form.isFinishing());

        // After refreshing, the list shows "Secure message" beside the letter entry.
        waitUntil(() -> AppStartTest.texts(list).contains("Secure message"));
        assertTrue(AppStartTest.texts(list).containsAll(Arrays.asList("Letter from the bank", "Secure message")));
    }

    /** Opens the list's add menu and taps "New payment notification"; the form that it starts. */
    private static Intent newPaymentNotification(final Activity list) {
        ((FloatingActionMenu) list.findViewById(R.id.fabMenu)).open(false);
        shadowOf(Looper.getMainLooper()).idle();
        final ArrayList<View> newPayment = new ArrayList<>();
        list.getWindow().getDecorView().findViewsWithText(newPayment, "New payment notification", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        newPayment.get(0).performClick();
        // Returns the intent rather than a screen, so callers can build the form through a
        // controller when they need to recreate it.
        return shadowOf(list).getNextStartedActivity();
    }

    /** Picks "Opsparing" in the form's open account list, types 500 and saves; the form closes. */
    private static void saveFromTheSavingsAccount(final Activity form) throws Exception {
        MessageThreadTest.tap(form, "Opsparing");
        // The amount field only shows once an account has been picked, so it is awaited before
        // typing.
        waitUntil(() -> form.findViewById(R.id.amount).isShown());
        ((EditText) form.findViewById(R.id.amount)).setText("500");
        form.findViewById(R.id.save_button).performClick();
        waitUntil(form::isFinishing);
    }

    @Test
    public void createsAPaymentNotification() throws Exception {
        final Activity list = openList();
        final Activity form = Robolectric.buildActivity(MessageServiceFormActivity.class, newPaymentNotification(list)).setup().get();
        // The notification type is chosen before the account list is opened.
        MessageThreadTest.tap(form, "Payment above");
        form.findViewById(R.id.account).performClick();
        // Clicking the account field opens the account list, and Opsparing must be in it before it
        // is picked.
        waitUntil(() -> AppStartTest.texts(form).contains("Opsparing"));
        saveFromTheSavingsAccount(form);
        // The form's texts are the assertion message, to show where it stopped if it did not
        // close.
        assertTrue(AppStartTest.texts(form).toString(), form.isFinishing());

        waitUntil(() -> AppStartTest.texts(list).contains("Payment above"));
        // The entry shows the account name with its number, as the list formats it.
        assertTrue(AppStartTest.texts(list).toString(), AppStartTest.texts(list).containsAll(Arrays.asList("Payment above", "Opsparing - 4711 0000100029")));
    }

    @Test
    public void turnsTheScreenWhileChoosingTheAccount() throws Exception {
        final Activity list = openList();
        final ActivityController<MessageServiceFormActivity> controller = Robolectric.buildActivity(
                MessageServiceFormActivity.class, newPaymentNotification(list)).setup();
        MessageThreadTest.tap(controller.get(), "Payment above");
        controller.get().findViewById(R.id.account).performClick();
        waitUntil(() -> AppStartTest.texts(controller.get()).contains("Opsparing"));
        // The form is recreated while the account list is open; the new form must show the list
        // again with Opsparing in it.
        controller.recreate();
        // After recreate, controller.get() returns the new form instance, and only that one is
        // used from here on.
        final Activity form = controller.get();
        waitUntil(() -> AppStartTest.texts(form).contains("Opsparing"));
        saveFromTheSavingsAccount(form);
        waitUntil(() -> AppStartTest.texts(list).contains("Payment above"));
        assertTrue(AppStartTest.texts(list).toString(), AppStartTest.texts(list).contains("Opsparing - 4711 0000100029"));
    }

    @Test
    public void movesAnOldSmsNotificationToTheApp() throws Exception {
        final Activity list = openList();
        // The move screen is opened from the list's options menu.
        shadowOf(list).getOptionsMenu().performIdentifierAction(R.id.action_convert, 0);
        final Activity convert = Robolectric.buildActivity(MessageServiceConvertActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        moveTheSmsNotification(convert, list);
    }

    @Test
    public void theMoveScreenPutAwayComesBackAndMoves() throws Exception {
        final Activity list = openList();
        shadowOf(list).getOptionsMenu().performIdentifierAction(R.id.action_convert, 0);
        final Intent move = shadowOf(list).getNextStartedActivity();
        final ActivityController<MessageServiceConvertActivity> away = Robolectric.buildActivity(
                MessageServiceConvertActivity.class, move).setup();
        // In the background the system keeps the screen's state in a parcel and may end the screen.
        final Bundle state = new Bundle();
        // The screen goes through pause, state saving, stop and destroy, like a screen the system
        // ends in the background.
        away.pause().saveInstanceState(state).stop().destroy();
        final Parcel parcel = Parcel.obtain();
        // Writing the state to a parcel and reading it back means the new screen gets only what
        // survives parcelling, not objects held in memory.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Bundle kept = Bundle.CREATOR.createFromParcel(parcel);
        // With the app screen's class loader, the read bundle can unparcel the app's own classes.
        kept.setClassLoader(MessageServiceConvertActivity.class.getClassLoader());
        // A fresh screen from the same intent, restored from the parcelled state, must still carry
        // out the move.
        moveTheSmsNotification(Robolectric.buildActivity(MessageServiceConvertActivity.class, move).setup(kept).get(), list);
    }

    /** On the move screen the user opens the SMS group and picks its notification, then moves it; the list shows it. */
    private static void moveTheSmsNotification(final Activity convert, final Activity list) throws Exception {
        final ExpandableListView groups = convert.findViewById(R.id.expandableListView);
        // Group 0 is expected to be the SMS group.
        groups.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // In the expanded list the group row is at position 0, so position 1 is its first
        // notification.
        groups.performItemClick(groups.getChildAt(1), 1, 0);
        final Toolbar bottom = convert.findViewById(R.id.bottomToolbar);
        bottom.getMenu().performIdentifierAction(R.id.action_convert, 0);
        waitUntil(convert::isFinishing);
        assertTrue(convert.isFinishing());

        // The moved SMS notification shows as "Balance below" next to the existing letter
        // subscription.
        waitUntil(() -> AppStartTest.texts(list).contains("Balance below"));
        assertTrue(AppStartTest.texts(list).toString(), AppStartTest.texts(list).containsAll(
                Arrays.asList("Letter from the bank", "Balance below")));
    }

    @Test
    public void choosesTheFeeAccount() throws Exception {
        final Activity list = openList();
        // The fee account is chosen on a screen opened from the options menu.
        shadowOf(list).getOptionsMenu().performIdentifierAction(R.id.action_feeaccount, 0);
        final Activity fees = Robolectric.buildActivity(MessageServiceFeeAccountActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        waitUntil(() -> AppStartTest.texts(fees).contains("Opsparing"));
        // Tapping an account chooses it at once: the screen closes and a toast names the account.
        MessageThreadTest.tap(fees, "Opsparing");
        waitUntil(fees::isFinishing);
        assertEquals("Fees are now charged to Opsparing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unticksTheLetterNoticeAndItIsGone() throws Exception {
        final Activity list = openList();
        MessageThreadTest.tap(list, "Letter from the bank");
        // awaitStarted waits for a started intent that names a screen; intents without a component
        // are passed over.
        final Activity form = Robolectric.buildActivity(MessageServiceFormActivity.class,
                MessageThreadTest.awaitStarted(list, intent -> intent.getComponent() != null)).setup().get();
        ((CheckBox) form.findViewById(R.id.checkbox)).setChecked(false);
        form.findViewById(R.id.save_button).performClick();
        waitUntil(form::isFinishing);
        // The wait gives the list time to refresh after the deletion before the final check.
        waitUntil(() -> !AppStartTest.texts(list).contains("Letter from the bank"));
        assertFalse(AppStartTest.texts(list).toString(), AppStartTest.texts(list).contains("Letter from the bank"));
    }
}
