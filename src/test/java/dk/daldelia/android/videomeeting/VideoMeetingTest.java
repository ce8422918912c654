/*
 * Robolectric tests for video meetings against the bank server from BankServerRule. They cover the
 * full-screen list, joining a meeting from the dashboard widget, and the getting-started guide.
 * Whether the meeting app is installed is simulated through the package manager's shadow.
 * Registering it leads the tap to a join link; leaving it out leads to an offer to open the store.
 * Dashboard opening, tapping and waiting for started intents come from MessageThreadTest. tearDown
 * ends the app process after each test.
 */
package dk.daldelia.android.videomeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.android.messagethread.MessageThreadTest;
import dk.daldelia.android.messagethread.R;
import dk.daldelia.mobilebank.AppStartTest;

/**
 * Video meetings: the full-screen list, joining the meeting under way from the dashboard widget, the guide; without the
 * meeting app the store is offered.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMeetingTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void listsTheMeetings() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final Activity screen = Robolectric.buildActivity(VideoMeetingActivity.class,
                VideoMeetingActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication())).setup().get();
        // Waits until the first meeting title is on screen before reading all texts, so the list
        // has loaded.
        MessageThreadTest.waitUntil(() -> AppStartTest.texts(screen).contains("Rådgivning om opsparing"));
        final List<String> texts = AppStartTest.texts(screen);
        assertTrue(texts.toString(), texts.contains("Rådgivning om opsparing"));
        assertTrue(texts.contains("Gennemgang af dit boliglån"));
    }

    /** The footer toolbar of the shown widget that holds the menu item {@code id}. */
    private static Toolbar toolbarWith(final View view, final int id) {
        // Searches depth first for the first Toolbar whose menu has the item, and returns null if
        // none has it.
        if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(id) != null) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final Toolbar found = toolbarWith(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void joinsTheMeetingUnderWayFromTheDashboardAndOpensTheGuide() throws Exception {
        // The video meeting app is on the phone, and its info page has been hidden for good.
        final ResolveInfo webex = new ResolveInfo();
        // Registering an activity for intents aimed at the meeting app's package makes the app see
        // that package as installed.
        webex.activityInfo = new ActivityInfo();
        webex.activityInfo.packageName = "com.cisco.webex.meetings";
        webex.activityInfo.name = "com.cisco.webex.meetings.Launcher";
        shadowOf(MobilebankApplication.getMobilbankApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent().setPackage("com.cisco.webex.meetings"), webex);
        // The preference that hides the meeting app's info page is set, so tapping goes straight
        // to the meeting.
        PreferenceUtils.editPreferences(editor -> editor.putBoolean(PreferenceUtils.PreferenceKeys.hideWebexUserInfo.name(), true));

        final DashboardActivity dashboard = MessageThreadTest.openContactTab("Gennemgang af dit boliglån");
        // The coming meeting shows the hours the bank set it for.
        assertTrue(AppStartTest.texts(dashboard).toString(), AppStartTest.texts(dashboard).contains("10:00 - 11:00"));
        MessageThreadTest.tap(dashboard, "Gennemgang af dit boliglån");
        // The dashboard also asks for the notification permission; the meeting opens in the video meeting app.
        final Intent meeting = MessageThreadTest.awaitStarted(dashboard, intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        // The join link must name a meeting as M plus digits and end in a 32-character lowercase
        // hex value.
        assertTrue(meeting.getDataString(), meeting.getDataString().matches("http://.*/meetings/M\\d+/join/[0-9a-f]{32}"));

        toolbarWith(dashboard.getWindow().getDecorView(), R.id.videomeeting_widget_action_getting_started)
                .getMenu().performIdentifierAction(R.id.videomeeting_widget_action_getting_started, 0);
        // Robolectric does not launch started activities. The first started intent with an
        // explicit component is the guide's, and the guide is built from it by hand.
        final Activity guide = Robolectric.buildActivity(GettingStartedPagesActivity.class,
                MessageThreadTest.awaitStarted(dashboard, intent -> intent.getComponent() != null)).setup().get();
        assertTrue(AppStartTest.texts(guide).toString(), AppStartTest.texts(guide).contains(
                guide.getString(R.string.videomeeting_gettingstarted_page1_title)));
    }

    @Test
    public void withoutTheMeetingAppTheStoreIsOffered() throws Exception {
        final DashboardActivity dashboard = MessageThreadTest.openContactTab("Gennemgang af dit boliglån");
        MessageThreadTest.tap(dashboard, "Gennemgang af dit boliglån");
        // Nothing resolves the meeting app's package in this test, so the tap raises a dialog
        // instead of a join link.
        MessageThreadTest.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        final Dialog offer = ShadowDialog.getLatestDialog();
        // button1 is the dialog's positive button, which accepts the offer.
        offer.findViewById(android.R.id.button1).performClick();
        final Intent store = MessageThreadTest.awaitStarted(dashboard, intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        // The store intent names the meeting app's package as the item to show.
        assertEquals("market://details?id=com.cisco.webex.meetings", store.getDataString());
    }
}
