/*
 * Checks favourite accounts end to end against the stub bank. After a TestLogIn login the test
 * builds the dashboard, opens the favourite screen from its menu, stars the second row, drags the
 * first row below it and confirms. Robolectric does not pass the result back on its own, so the
 * test delivers it to the dashboard and waits for the new order. It then reopens the screen to
 * check that the order and the star were kept.
 */
package dk.daldelia.android.account;

import static dk.daldelia.android.accounttransaction.AccountMovementTest.awaitTexts;
import static dk.daldelia.android.accounttransaction.AccountMovementTest.next;
import static dk.daldelia.android.accounttransaction.AccountMovementTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.accounttransaction.AccountMovementTest;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The account list widget's menu opens the favourite accounts: a starred and moved account stays so. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class FavoriteAccountsTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Logging out drops the app's caches of this customer's accounts and spending.
        MobilebankApplication.getMobilbankApplication().logout();
        AppStartTest.endProcess();
    }

    /** Drags a row by its handle down past another, as the user does. */
    private static void drag(final RecyclerView list, final int from, final int to) {
        final View handle = list.getChildAt(from).findViewById(R.id.dragIcon);
        final int[] origin = new int[2];
        final int[] at = new int[2];
        list.getLocationInWindow(origin);
        handle.getLocationInWindow(at);
        // Coordinates are relative to the list because the events go to it: the handle's centre in
        // window coordinates minus the list's window origin.
        final float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // Past the other row's bottom edge, where ItemTouchHelper swaps them.
        final float target = y + list.getChildAt(to).getTop() - list.getChildAt(from).getTop() + list.getChildAt(from).getHeight() / 2f;
        // All events share this down time, so the list sees one continuous gesture.
        final long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves in steps of at most 10 px toward the target, in either direction, with 20 ms of
        // main looper time after each. The last step is the exact remainder, so from 50 to 200
        // takes 15 moves and ends on 200.
        while (Math.abs(y - target) > 1) {
            y += Math.signum(target - y) * Math.min(10, Math.abs(target - y));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A second of idle time lets the drop and its animations finish before the caller reads
        // the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static boolean starred(final Activity favourites, final int position) {
        final ImageView mark = ((RecyclerView) favourites.findViewById(R.id.favorite_accounts_recyclerView))
                .getChildAt(position).findViewById(R.id.favoriteMark);
        // Robolectric's shadow records which resource the drawable was made from; only
        // ic_rating_important counts as starred.
        return shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.ic_rating_important;
    }

    @Test
    public void starredAndMovedAccountIsKeptAndTheWidgetShowsTheNewOrder() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false)).setup().get();
        awaitTexts(dashboard, "Lønkonto", "Opsparing");
        tapMenu(dashboard, R.id.action_favorite_accounts);
        final Activity favourites = next(dashboard);
        awaitTexts(favourites, "Favourite accounts", "Lønkonto", "Opsparing");
        final RecyclerView list = favourites.findViewById(R.id.favorite_accounts_recyclerView);
        assertTrue(!starred(favourites, 1));

        // Tapping the row toggles its star, and the drag then moves row 0 below row 1, so the
        // starred row ends first, as the reopened screen confirms.
        list.getChildAt(1).performClick();
        drag(list, 0, 1);
        favourites.findViewById(R.id.primary).performClick();
        assertTrue(favourites.isFinishing());
        // The finished favourite screen's result code and intent go to the dashboard for the
        // intent it started for a result, as the platform would do.
        shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivityForResult().intent,
                shadowOf(favourites).getResultCode(), shadowOf(favourites).getResultIntent());
        // Polls because the dashboard reloads after the result: texts with Opsparing at index 0
        // and Lønkonto at index 2 end the wait.
        AccountMovementTest.await(() -> AppStartTest.texts(dashboard).indexOf("Opsparing") < AppStartTest.texts(dashboard).indexOf("Lønkonto"));
        final List<String> texts = AppStartTest.texts(dashboard);
        assertTrue(texts.indexOf("Opsparing") < texts.indexOf("Lønkonto"));

        tapMenu(dashboard, R.id.action_favorite_accounts);
        final Activity again = next(dashboard);
        awaitTexts(again, "Opsparing");
        // A freshly opened screen reads the saved choice, so Opsparing in row 0 with its star
        // shows that both the order and the star were kept.
        assertEquals("Opsparing", ((android.widget.TextView) ((RecyclerView) again.findViewById(R.id.favorite_accounts_recyclerView))
                .getChildAt(0).findViewById(R.id.accountName)).getText().toString());
        assertTrue(starred(again, 0));
    }
}
