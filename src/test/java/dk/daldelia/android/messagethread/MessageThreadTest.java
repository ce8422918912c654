/*
 * Tests the message thread screen as it is reached from the dashboard's contact tab, against the
 * bank replacement. A few public static helpers are shared across tests: one polls the main looper
 * until a condition holds, one taps a view by its text, one picks a started intent, and one opens
 * the dashboard on the contact tab. openThread chains them: it logs in, selects the contact tab,
 * taps the thread's subject and builds the MessageThreadActivity from the intent the dashboard
 * started. The tests check three things: a sent reply is stored in the bank's thread, an
 * attachment's tap starts a calendar insert, and an attached file is uploaded with a reply and
 * later downloaded through DownloadManager.
 */
package dk.daldelia.android.messagethread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.service.DashboardDomainService;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/**
 * A message thread opened from the dashboard's contact tab shows its messages; a reply, with a file, is kept by the
 * bank and the file downloads from the thread; a calendar invite goes to the calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageThreadTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Ends the simulated process so that state from the app's singletons does not carry into
        // the next test.
        AppStartTest.endProcess();
    }

    /** Runs the main looper until {@code shown} holds, for at most thirty seconds. */
    public static void waitUntil(BooleanSupplier shown) throws InterruptedException {
        // The deadline is thirty seconds from now. Running out returns silently, so callers must
        // assert afterwards.
        final long end = System.currentTimeMillis() + 30_000;
        // The condition is checked before every sleep, so a condition that already holds returns
        // at once without running the looper.
        while (!shown.getAsBoolean() && System.currentTimeMillis() < end) {
            // The short sleep lets background work advance. The idle call that follows then runs
            // whatever it posted to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Logs Jens Hansen in and opens the dashboard on its contact tab, once {@code text} shows there. */
    public static DashboardActivity openContactTab(final String text) throws Exception {
        // Customer 10000001 with PIN 1234 is logged in through the services, not the log-in
        // screen, before the dashboard is built.
        TestLogIn.logIn("10000001", "1234");
        // setup() takes the activity through create, start and resume, so its loading begins here.
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false)).setup().get();
        final ViewPager pager = dashboard.findViewById(dk.daldelia.android.dashboard.R.id.container);
        // The tabs come with the app's configuration, which the dashboard loads first.
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        // The domain's index in the list is used as the pager position. If several domains had the
        // contacts tab, the last one would win.
        for (int i = 0; i < DashboardDomainService.getDashboardDomains().size(); i++) {
            if (DashboardDomainService.getDashboardDomains().get(i).getDomainTab() == DomainTab.CONTACTS) {
                pager.setCurrentItem(i);
            }
        }
        // The match is made on the string form of the whole text list, so text may be part of a
        // longer label.
        waitUntil(() -> AppStartTest.texts(dashboard).toString().contains(text));
        return dashboard;
    }

    /** Taps the shown row that holds {@code text}, as the user does. */
    public static void tap(final Activity screen, final String text) {
        final ArrayList<View> found = new ArrayList<>();
        // Android's FIND_VIEWS_WITH_TEXT does a case-insensitive contains match. get(0) throws
        // when nothing matches.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        // A matching text view is often not clickable itself, so the loop climbs to the first
        // clickable ancestor. It fails with an exception if there is none.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The next intent {@code from} starts that {@code wanted} accepts, passing over others such as permission requests. */
    public static Intent awaitStarted(final Activity from, final Predicate<Intent> wanted) throws InterruptedException {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so rejected intents are dropped
        // for good. The one-element array lets the lambda keep the last intent it read. On timeout
        // the result may be null or an intent the predicate rejected.
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null && wanted.test(started[0]));
        return started[0];
    }

    /** Opens the thread with {@code subject} from the dashboard's thread list. */
    private static Activity openThread(final String subject) throws Exception {
        final DashboardActivity dashboard = openContactTab(subject);
        tap(dashboard, subject);
        // Only an intent with an explicit component is taken, which passes over implicit ones such
        // as permission requests.
        return Robolectric.buildActivity(MessageThreadActivity.class, awaitStarted(dashboard,
                intent -> intent.getComponent() != null)).setup().get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readsAThreadFromTheDashboardAndReplies() throws Exception {
        final Activity screen = openThread("Velkommen til mobilbanken");
        final String welcome = "Velkommen til mobilbanken. Her kan du skrive sikkert med din rådgiver.";
        waitUntil(() -> AppStartTest.texts(screen).contains(welcome));
        // waitUntil never fails, so the assertion repeats the condition and prints the screen's
        // texts when it does not hold.
        assertTrue(AppStartTest.texts(screen).toString(), AppStartTest.texts(screen).contains(welcome));

        final EditText input = screen.findViewById(R.id.inputMsg);
        input.setText("Tak, jeg vil gerne tale om mit lån");
        screen.findViewById(R.id.btnSend).performClick();
        // Once sent, the input field is emptied and the thread shows the message.
        waitUntil(() -> input.length() == 0 && AppStartTest.texts(screen).contains("Tak, jeg vil gerne tale om mit lån"));
        assertEquals(0, input.length());
        assertTrue(AppStartTest.texts(screen).contains("Tak, jeg vil gerne tale om mit lån"));

        // The bank keeps each thread as a map whose "messages" entry is a list of maps, and the
        // reply must be the last one in the first thread.
        final List<Map<String, Object>> held = (List<Map<String, Object>>) server.getBank().customers.get("10000001")
                .agreements.get(0).threads.get(0).get("messages");
        assertEquals("Tak, jeg vil gerne tale om mit lån", held.get(held.size() - 1).get("message"));
    }

    @Test
    public void putsACalendarInviteInTheCalendar() throws Exception {
        final Activity screen = openThread("Invitation til videomøde");
        waitUntil(() -> AppStartTest.texts(screen).contains("invitation.ics"));
        // Tapping the attachment's name is what starts the calendar insert.
        tap(screen, "invitation.ics");
        // Intents with any other action are consumed and skipped while waiting.
        final Intent event = awaitStarted(screen, intent -> Intent.ACTION_INSERT.equals(intent.getAction()));
        assertEquals("Rådgivning om opsparing", event.getStringExtra(CalendarContract.Events.TITLE));
        // The event's start, read in a fixed UTC+2 zone, must fall in hour 10, which makes the
        // check independent of the machine's time zone.
        assertEquals(10, new DateTime(event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0),
                DateTimeZone.forOffsetHours(2)).getHourOfDay());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sendsAFileWithAReplyAndDownloadsIt() throws Exception {
        // The camera permission is granted to the application before the thread opens and the
        // attach action runs.
        shadowOf(MobilebankApplication.getMobilbankApplication()).grantPermissions(Manifest.permission.CAMERA);
        final Activity screen = openThread("Velkommen til mobilbanken");
        waitUntil(() -> AppStartTest.texts(screen).toString().contains("Her kan du skrive sikkert"));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_attach));
        // The user picks a file in the chooser, then writes and sends.
        final File file = new File(screen.getCacheDir(), "budget.txt");
        Files.write(file.toPath(), "Budget 2027".getBytes(StandardCharsets.UTF_8));
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // Requests started for a result are read in order until the chooser. If none is a chooser,
        // the read returns null and the loop throws.
        while (!Intent.ACTION_CHOOSER.equals(chooser.intent.getAction())) {
            chooser = shadowOf(screen).getNextStartedActivityForResult();
        }
        // The result is delivered against the chooser's own intent, with the file's URI as data.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        final EditText input = screen.findViewById(R.id.inputMsg);
        input.setText("Her er mit budget");
        screen.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> input.length() == 0 && AppStartTest.texts(screen).contains("Her er mit budget"));
        assertEquals(0, input.length());
        // After sending, the thread must list the attached file's name as well as the text.
        assertTrue(AppStartTest.texts(screen).toString(), AppStartTest.texts(screen).contains("budget.txt"));

        final List<Map<String, Object>> held = (List<Map<String, Object>>) server.getBank().customers.get("10000001")
                .agreements.get(0).threads.get(0).get("messages");
        // The last stored message must carry exactly one attachment.
        assertEquals(1, ((List<Object>) held.get(held.size() - 1).get("attachments")).size());

        // Tapped in the thread, the file is downloaded from the bank.
        tap(screen, "budget.txt");
        final DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        waitUntil(() -> shadowOf(downloads).getRequestCount() > 0);
        // The recorded download request's URI is opened directly, and the bytes read must equal
        // what was written to the file before the upload.
        try (InputStream in = new URL(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString()).openStream()) {
            assertEquals("Budget 2027", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
