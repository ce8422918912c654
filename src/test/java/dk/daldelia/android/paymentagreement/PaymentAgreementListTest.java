/*
 * Robolectric tests of the payment agreement overview, plus static helpers that
 * BetalingsserviceFormTest and EinvoiceFormTest reuse. openOverview logs in and opens the list.
 * openDetails taps a type, taps an agreement in the dialog that lists that type, and returns the
 * details sheet. Dialog content is read by collect, a recursive walk over visible views that first
 * lays out each RecyclerView so its rows exist; texts, tap and awaitDialog all build on that walk.
 * The tests check the counts shown beside each type and what rejecting and deleting leave behind.
 */
package dk.daldelia.android.paymentagreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The payment agreements overview from the dashboard tile: agreements by type, details of one, reject and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class PaymentAgreementListTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    /** Logs Jens Hansen in and opens the overview as the dashboard tile's "view all" does. */
    public static Activity openOverview() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        // Waiting for both type headings means the bank's agreements have loaded before the caller
        // continues.
        final Activity list = Screens.open(PaymentAgreementListActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication()));
        Screens.await(list, "Faste overførsler", "Betalingsservice");
        return list;
    }

    /** The texts of the shown views of a dialog, with its lists laid out as on a phone screen. */
    public static List<String> texts(final Dialog dialog) {
        // Texts come out depth-first, each parent before its children.
        final List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts, null);
        return texts;
    }

    /** Taps the row or button of the dialog that shows the text. */
    public static void tap(final Dialog dialog, final String text) {
        // A one-element array lets the lambda record a match. Only the first match in walk order
        // is kept.
        final View[] found = new View[1];
        collect(dialog.getWindow().getDecorView(), new ArrayList<>(), view -> {
            // contentEquals compares the characters, so styled (spannable) text matches as well.
            if (found[0] == null && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                found[0] = view;
            }
        });
        View view = found[0];
        if (view == null) {
            throw new AssertionError("The dialog shows no \"" + text + "\": " + texts(dialog));
        }
        // Climbs from the matched label to the nearest ancestor with a click listener, since the
        // row usually handles the tap. If none has a listener, the walk stops at the root view.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Running the main looper's queued tasks lets the click take effect before tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(final View view, final List<String> texts, final Consumer<View> visit) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A RecyclerView in a dialog has no rows until it is measured and laid out. Here it gets
        // an exact width of 1080 and at most 1920 of height, so rows below 1920 px are never
        // collected.
        if (view instanceof RecyclerView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, 1080, view.getMeasuredHeight());
        }
        // visit sees every visible view, in the same order in which texts are gathered.
        if (visit != null) {
            visit.accept(view);
        }
        // Empty texts are left out, so neighbouring entries in the list are neighbouring non-empty
        // labels.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, visit);
            }
        }
    }

    /** Runs the main looper until the latest dialog shows all the texts, for at most thirty seconds. */
    public static Dialog awaitDialog(final String... expected) throws InterruptedException {
        // The deadline is wall-clock time, 30,000 ms from the call.
        final long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            final List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Dialogs are searched newest first, so a fresh dialog wins over an older one that
            // still shows the same texts.
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing() && texts(shown.get(i)).containsAll(Arrays.asList(expected))) {
                    return shown.get(i);
                }
            }
            // The short sleep leaves time for the bank server's answers to arrive between looper
            // runs.
            Thread.sleep(20);
        }
        // On timeout the failure message reports the latest dialog's texts, or null if no dialog
        // was shown.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        throw new AssertionError("No dialog shows " + Arrays.toString(expected) + ": " + (dialog == null ? null : texts(dialog)));
    }

    /** Opens the agreements of a type from the overview and the details sheet of one of them. */
    public static Dialog openDetails(final Activity list, final String type, final String agreement) throws Exception {
        Screens.click(list, type);
        // The second wait recognises the details sheet by the agreement's name together with
        // "Status".
        tap(awaitDialog(type, agreement), agreement);
        return awaitDialog(agreement, "Status");
    }

    /** The count the overview shows beside a type. */
    public static String count(final Activity list, final String type) {
        final List<String> texts = AppStartTest.texts(list);
        // The count is the label right after the type name. For example, "Betalingsservice", "2"
        // gives "2"; a type that is not shown gives null.
        return texts.contains(type) ? texts.get(texts.indexOf(type) + 1) : null;
    }

    @Test
    public void dashboardTileOpensTheOverviewWhereAProposedAgreementIsRejected() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false)).setup().get();
        // The ViewPager may appear late. Page 1, its second page, holds the payment agreements
        // tile.
        Screens.await(() -> dashboard.findViewById(dk.daldelia.android.dashboard.R.id.container) != null);
        ((ViewPager) dashboard.findViewById(dk.daldelia.android.dashboard.R.id.container)).setCurrentItem(1);
        // The contains check asserts the tile's count of two agreements.
        assertTrue(Screens.await(dashboard, "Payment agreements", "Betalingsservice", "2 aftaler").contains("2 aftaler"));

        final Activity list = Screens.click(dashboard, "Betalingsservice");
        Screens.await(list, "Faste overførsler", "Betalingsservice", "New regular transfer");
        // The overview's count agrees with the tile's count.
        assertEquals("2", count(list, "Betalingsservice"));
        final Dialog details = openDetails(list, "Betalingsservice", "Fitness Danmark");
        assertTrue(texts(details).contains("Afventer godkendelse"));
        // An agreement awaiting approval offers no Edit.
        assertFalse(texts(details).contains("Edit"));

        tap(details, "Reject");
        Screens.confirm(Screens.awaitDialog("Do you want to reject the agreement?"));
        // Rejecting removes the agreement, so the count falls from 2 to 1.
        Screens.await(() -> "1".equals(count(list, "Betalingsservice")));
        // The open list of the type reloads after the count.
        Screens.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && texts(dialog).contains("Forsikringsselskabet Tryg A/S") && !texts(dialog).contains("Fitness Danmark")));
    }

    @Test
    public void aDeletedRegularTransferLeavesTheOverview() throws Exception {
        final Activity list = openOverview();
        final Dialog details = openDetails(list, "Faste overførsler", "Opsparing");
        // A regular transfer's details show its frequency, its amount and an Edit action.
        assertTrue(texts(details).containsAll(Arrays.asList("Hver måned", "1,500.00 DKK", "Edit")));

        tap(details, "Delete");
        Screens.confirm(Screens.awaitDialog("Do you want to delete the agreement?"));
        // The whole type heading disappears, so Opsparing was the only regular transfer.
        Screens.await(() -> !AppStartTest.texts(list).contains("Faste overførsler"));
        assertTrue(AppStartTest.texts(list).contains("Betalingsservice"));
    }
}
