/*
 * Robolectric tests that log in against the server held by BankServerRule, open the movement
 * screen of one seeded account and drive it as a user would. Static helpers walk the view tree to
 * find lists, texts, edit fields and toolbar menus and tap them. Further helpers start the next
 * activity from the intent the shadow recorded, and idle the main looper while polling for up to
 * thirty seconds. Assertions check both the screens and the server's Bank model, and tearDown logs
 * out and ends the process after each test.
 */
package dk.daldelia.android.accounttransaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/** The movements of one account as the dashboard opens them after log-in, and the screens its rows and menu open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AccountMovementTest {

    /**
     * The account every test opens; salaryAccount uses it again to find the account in the
     * server's model.
     */
    private static final String SALARY_ACCOUNT = "4711-0000100011";

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Logging out drops the app's caches (future payments), as the next customer's session needs.
        MobilebankApplication.getMobilbankApplication().logout();
        AppStartTest.endProcess();
    }

    /** Idles the main looper until the screen shows all these texts, for at most thirty seconds. */
    public static List<String> awaitTexts(final Activity screen, final String... wanted) throws InterruptedException {
        // The loop returns the last texts even when time runs out, so callers assert on the result
        // instead of relying on a timeout failure.
        final long end = System.currentTimeMillis() + 30_000;
        List<String> texts = AppStartTest.texts(screen);
        while (!texts.containsAll(Arrays.asList(wanted)) && System.currentTimeMillis() < end) {
            // Sleeping lets background work finish; idling then runs the main-thread callbacks it
            // posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            texts = AppStartTest.texts(screen);
        }
        // Prints the texts found, so the test output shows what the screen held.
        System.out.println(texts);
        return texts;
    }

    /** Idles the main looper until the condition holds, for at most thirty seconds. */
    public static void await(final java.util.function.BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30_000;
        // Like awaitTexts, it gives up without failing after the timeout; the caller asserts
        // afterwards.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static AccountMovementActivity openSalaryAccount() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final AccountMovementActivity movements = Robolectric.buildActivity(AccountMovementActivity.class,
                AccountMovementActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(),
                        SALARY_ACCOUNT, -1, false)).setup().get();
        // Waits for the account name and a seeded movement, so each test starts from a loaded
        // list.
        awaitTexts(movements, "Lønkonto", "Netto");
        return movements;
    }

    /** Taps the row of a shown list that shows this text, as the user does. */
    public static void tapRow(final Activity screen, final String text) {
        final List<AdapterView<?>> lists = new ArrayList<>();
        findLists(screen.getWindow().getDecorView(), lists);
        for (AdapterView<?> list : lists) {
            for (int i = 0; i < list.getChildCount(); i++) {
                final View row = list.getChildAt(i);
                final List<String> texts = new ArrayList<>();
                collect(row, texts);
                if (texts.contains(text)) {
                    // The child index counts from the first visible row, so it is shifted to the
                    // adapter position; child 2 with first visible position 5 becomes position 7.
                    final int position = list.getFirstVisiblePosition() + i;
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    private static void findLists(final View view, final List<AdapterView<?>> lists) {
        // Hidden subtrees are skipped entirely, and lists nested inside an adapter view are not
        // searched.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            // Only a list on the screen: a pager also lays out the pages beside the shown one.
            if (view.getGlobalVisibleRect(new android.graphics.Rect())) {
                lists.add((AdapterView<?>) view);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    private static void collect(final View view, final List<String> texts) {
        if (view instanceof android.widget.TextView) {
            // Gathers every text in the row, hidden or not, and the row is then matched by exact
            // equality.
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Starts the screen the given one opened last. */
    public static Activity next(final Activity screen) throws Exception {
        // Takes the next recorded start and removes it, so each call moves on by one screen.
        final Intent intent = shadowOf(screen).getNextStartedActivity();
        assertTrue("nothing opened", intent != null);
        // The class comes from the intent's component, so only explicit intents work; setup takes
        // the screen through create, start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Types the text into the text step of a screen and taps its save button. */
    public static void typeAndSave(final Activity screen, final String text) {
        // Fills the first EditText found depth first, then clicks the view with id primary.
        final EditText edit = findEditText(screen.getWindow().getDecorView());
        edit.setText(text);
        screen.findViewById(R.id.primary).performClick();
    }

    private static EditText findEditText(final View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Bank.Account salaryAccount() {
        // Reads the server's model directly, so assertions see what the app sent rather than what
        // it shows.
        return server.getBank().customers.get("10000001").agreements.get(0).account(SALARY_ACCOUNT);
    }

    @Test
    public void showsTheSeededMovementsOfTheAccount() throws Exception {
        final List<String> texts = AppStartTest.texts(openSalaryAccount());
        assertTrue(texts.containsAll(Arrays.asList("Lønkonto", "Løn", "Husleje", "Netto")));
    }

    /** Taps an item of the screen's toolbar menu. */
    public static void tapMenu(final Activity screen, final int itemId) {
        final Toolbar toolbar = toolbarWith(screen.getWindow().getDecorView(), itemId);
        // Fails if no shown toolbar holds the item or the item is hidden, so a hidden action is
        // never invoked.
        assertTrue("menu item not shown", toolbar != null && toolbar.getMenu().findItem(itemId).isVisible());
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    /** The shown toolbar (the screen's or a dashboard widget's footer) whose menu holds this item. */
    private static Toolbar toolbarWith(final View view, final int itemId) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The first matching toolbar in depth-first order wins.
        if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(itemId) != null) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final Toolbar found = toolbarWith(((ViewGroup) view).getChildAt(i), itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the shown text, as the user does: the click goes to the nearest clickable view holding it. */
    public static void tapText(final Activity screen, final String text) {
        tapText(screen.getWindow().getDecorView(), text);
    }

    /** Taps the text shown inside this view. */
    public static void tapText(final View root, final String text) {
        View view = findText(root, text);
        assertTrue("No view shows " + text, view != null);
        // Climbs to the nearest clickable ancestor, such as the row holding a label; if none is
        // clickable, the top view gets the click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View findText(final View view, final String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())
                && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void newOwnTextOfAMovementReachesTheServerAndTheDetails() throws Exception {
        final AccountMovementActivity movements = openSalaryAccount();
        tapRow(movements, "Netto");
        final Activity details = next(movements);
        awaitTexts(details, "Netto", "Konto");

        tapMenu(details, R.id.action_movementdetails_edit);
        final Activity edit = next(details);
        typeAndSave(edit, "Aftensmad");
        // The saved text has reached the server by the time the edit screen finishes, so the check
        // below reads it from the model.
        await(edit::isFinishing);
        assertEquals("Aftensmad", salaryAccount().movements.stream().filter(m -> m.text.equals("Netto")).findFirst().get().ownText);
        // The two activities were built separately, so the edit screen's result is handed to the
        // details screen by hand, paired with the intent the details screen started.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(awaitTexts(details, "Aftensmad").contains("Aftensmad"));
    }

    @Test
    public void movementDetailsTurnedWithThePhoneStillShowTheMovement() throws Exception {
        final AccountMovementActivity movements = openSalaryAccount();
        tapRow(movements, "Netto");
        final ActivityController<MovementDetailsActivity> details = Robolectric.buildActivity(MovementDetailsActivity.class,
                shadowOf(movements).getNextStartedActivity()).setup();
        awaitTexts(details.get(), "Netto", "Konto");
        // Recreating mimics turning the phone; the movement must come back from saved or reloaded
        // state.
        details.recreate();
        assertTrue(awaitTexts(details.get(), "Netto", "Konto").containsAll(Arrays.asList("Netto", "Konto")));
    }

    @Test
    public void renamedAccountIsHeldByTheServer() throws Exception {
        final AccountMovementActivity movements = openSalaryAccount();
        tapMenu(movements, R.id.action_edit);
        final Activity rename = next(movements);
        typeAndSave(rename, "Husholdning");
        await(rename::isFinishing);
        assertEquals("Husholdning", salaryAccount().name);
    }

    @Test
    public void futurePaymentCanBeStoppedAndRestored() throws Exception {
        final AccountMovementActivity movements = openSalaryAccount();
        tapRow(movements, "Future payments");
        awaitTexts(movements, "Til opsparing");
        tapRow(movements, "Til opsparing");
        final Activity details = next(movements);
        awaitTexts(details, "Til opsparing");
        // The first seeded future payment; its stopped flag is read straight from the server
        // model.
        final Bank.Transfer payment = server.getBank().customers.get("10000001").agreements.get(0).futurePayments.get(0);

        // The stop item appears only after the details have loaded, so the menu is polled before
        // tapping.
        await(() -> ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_futurepayment_stop) != null
                && ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_futurepayment_stop).isVisible());
        tapMenu(details, R.id.action_futurepayment_stop);
        await(() -> payment.stopped);
        assertTrue(payment.stopped);

        await(() -> ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_futurepayment_restore).isVisible());
        // A stopped payment is restored, not deleted.
        assertTrue(!((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_futurepayment_delete).isVisible());
        tapMenu(details, R.id.action_futurepayment_restore);
        await(() -> !payment.stopped);
        assertTrue(!payment.stopped);
    }

    @Test
    public void reservationDetailsShowTheCardReservation() throws Exception {
        final AccountMovementActivity movements = openSalaryAccount();
        awaitTexts(movements, "Reserved amounts", "Dankort Føtex");
        tapRow(movements, "Dankort Føtex");
        final List<String> texts = awaitTexts(next(movements), "Reservation", "Dankort Føtex", "-129.95 DKK");
        assertTrue(texts.containsAll(Arrays.asList("Reservation", "Dankort Føtex", "-129.95 DKK")));
    }

    @Test
    public void accountTermsShowTheServersTerms() throws Exception {
        final AccountMovementActivity movements = openSalaryAccount();
        tapMenu(movements, R.id.action_info);
        final List<String> texts = awaitTexts(next(movements), "Debetrente", "12,50 %");
        assertTrue(texts.containsAll(Arrays.asList("Account terms", "Debetrente", "12,50 %")));
    }

    @Test
    public void deletedFuturePaymentLeavesTheServerAndItsDetailsClose() throws Exception {
        final AccountMovementActivity movements = openSalaryAccount();
        tapRow(movements, "Future payments");
        awaitTexts(movements, "Til opsparing");
        tapRow(movements, "Til opsparing");
        final Activity details = next(movements);
        await(() -> ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_futurepayment_delete) != null
                && ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_futurepayment_delete).isVisible());
        tapMenu(details, R.id.action_futurepayment_delete);
        await(details::isFinishing);
        // The server has no future payment left, and the details screen closes by itself.
        assertTrue(server.getBank().customers.get("10000001").agreements.get(0).futurePayments.isEmpty());
        assertTrue(details.isFinishing());
    }

    @Test
    public void futurePaymentPaidNowIsBookedOnABankingDayAndRefusedOnOthers() throws Exception {
        // The dashboard, where the app starts, loads the bank's site configuration (its clearing choice setting).
        Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false)).create();
        // Waits until the dashboard has loaded the configuration before the movements are opened.
        await(() -> MobilebankApplication.getAppConfiguration() != null);
        final AccountMovementActivity movements = openSalaryAccount();
        tapRow(movements, "Future payments");
        awaitTexts(movements, "Til opsparing");
        tapRow(movements, "Til opsparing");
        final Activity details = next(movements);
        await(() -> ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_futurepayment_pay) != null
                && ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_futurepayment_pay).isVisible());
        final List<Bank.Transfer> future = server.getBank().customers.get("10000001").agreements.get(0).futurePayments;
        final Bank.Transfer payment = future.get(0);
        tapMenu(details, R.id.action_futurepayment_pay);
        // Paying opens a transfer-type choice screen, and its start is awaited before the screen
        // is built.
        await(() -> shadowOf(details).peekNextStartedActivity() != null);
        final Activity choice = next(details);
        awaitTexts(choice, "Choose transfer type", "Standard", "Instant");
        tapRow(choice, "Instant");
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent,
                shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        // The outcome depends on whether Bank.isBankingDay accepts today, so the test checks the
        // matching branch.
        if (Bank.isBankingDay(LocalDate.now())) {
            await(details::isFinishing);
            assertEquals("The payment has been carried out", ShadowToast.getTextOfLatestToast());
            assertTrue(future.isEmpty() && details.isFinishing());
            // Choosing the instant option is recorded on the server with the clearing Express.
            assertEquals("Express", payment.clearing);
            assertTrue(salaryAccount().movements.stream().anyMatch(m -> m.text.equals("Til opsparing") && m.amount == -200_000));
        } else {
            await(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals("Payments can only be carried out on a banking day",
                    ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().trim());
            // A refused payment stays in the server's list of future payments.
            assertEquals(1, future.size());
        }
    }
}
