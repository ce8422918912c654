/*
 * Drives the spending overview from the dashboard widget for the test customer against the rule's
 * bank server. It checks the expense categories, one sub-category's movements, moving a movement
 * to another sub-category, leaving an account out, and the income side. openOverview is the shared
 * entry point: it logs in, builds the dashboard, waits for the widget chart, taps the view-all
 * action and returns the overview after asserting its category totals. openSupermarketMovements
 * builds on openOverview. Changes the app sends are checked on the in-process bank model the rule
 * exposes, by polling until a field changes.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import static dk.daldelia.android.accounttransaction.AccountMovementTest.await;
import static dk.daldelia.android.accounttransaction.AccountMovementTest.awaitTexts;
import static dk.daldelia.android.accounttransaction.AccountMovementTest.next;
import static dk.daldelia.android.accounttransaction.AccountMovementTest.tapMenu;
import static dk.daldelia.android.accounttransaction.AccountMovementTest.tapRow;
import static dk.daldelia.android.accounttransaction.AccountMovementTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;

import android.app.AlertDialog;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.spendingoverview.barometer.SpendingOverviewCircle;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/** The dashboard's spending overview: the expenses by category, the movements of a sub-category, moving one elsewhere. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SpendingOverviewTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Logging out drops the app's caches of this customer's accounts and spending.
        MobilebankApplication.getMobilbankApplication().logout();
        AppStartTest.endProcess();
    }

    /** Opens the overview from the dashboard widget: the expenses of the last 30 days by category. */
    private static Activity openOverview() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false)).setup().get();
        // The widget's chart shows the two perspectives, incomes and expenses.
        await(() -> dashboard.findViewById(R.id.spending_overview_widget_chartPager) != null
                && ((ViewPager) dashboard.findViewById(R.id.spending_overview_widget_chartPager)).getAdapter().getCount() == 2);
        // The view-all action is tapped only once the pager exists with both of its pages.
        tapMenu(dashboard, R.id.spending_widget_view_all_action);
        // The rest of the method works on the screen the tap started, not on the dashboard.
        final Activity overview = next(dashboard);
        final List<String> texts = awaitTexts(overview, "Bolig", "Mad og dagligvarer");
        // Amounts here use a comma between thousands and a dot before the decimals, unlike the
        // Danish formatter LanguageTest checks, and expenses carry a minus sign.
        assertTrue(texts.containsAll(Arrays.asList("Bolig", "-9,500.00", "Mad og dagligvarer", "-345.50")));
        return overview;
    }

    /** Opens the movements of "Supermarked" from the overview's list. */
    private static Activity openSupermarketMovements() throws Exception {
        final Activity overview = openOverview();
        // Tapping a category shows its sub-categories in the same activity, so the sub-category is
        // awaited on the overview before it is tapped.
        tapText(overview, "Mad og dagligvarer");
        awaitTexts(overview, "Supermarked");
        // Unlike the category tap, the sub-category tap starts a new activity for its movements.
        tapText(overview, "Supermarked");
        final Activity movements = next(overview);
        awaitTexts(movements, "Netto");
        return movements;
    }

    @Test
    public void widgetOpensTheExpensesByCategoryAndTheMovementsOfASubCategory() throws Exception {
        final List<String> texts = AppStartTest.texts(openSupermarketMovements());
        assertTrue(texts.contains("Netto"));
        // The absence of this text shows that the list holds only the sub-category's movements,
        // not all of the account's movements.
        assertTrue(!texts.contains("Husleje"));
    }

    @Test
    public void categoryCircleShowsTheIconTheBankNames() throws Exception {
        final SpendingOverviewCircle circle = openOverview().findViewById(R.id.spendingOverviewCircle);
        // The fill, then the icon ("accounts") decoded as a bitmap and tinted white.
        final Bitmap icon = ((BitmapDrawable) ((LayerDrawable) circle.getDrawable()).getDrawable(1)).getBitmap();
        // Layer 1 must be a BitmapDrawable; any other drawable there fails with a
        // ClassCastException before this check runs.
        assertTrue(icon != null);
        // Shifting the pixel right by 24 leaves its alpha byte, so 0xFF means the icon's centre is
        // fully opaque rather than transparent.
        assertEquals(0xFF, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2) >>> 24);
    }

    @Test
    public void movementMovedToAnotherSubCategoryIsHeldByTheServer() throws Exception {
        final Activity movements = openSupermarketMovements();
        // Opening the movement's row leads to its details screen, which shows its category and
        // sub-category.
        tapRow(movements, "Netto");
        final Activity details = next(movements);
        awaitTexts(details, "Mad og dagligvarer", "Supermarked");
        // Clicking the category header opens the category chooser as the next activity.
        details.findViewById(R.id.spendingCategoryHeader).performClick();
        final Activity categories = next(details);
        // The movement's category opens with its sub-categories shown.
        awaitTexts(categories, "Mad og dagligvarer", "Supermarked", "Restaurant");
        tapText(categories, "Restaurant");
        // Saving sends the chosen sub-category to the server; the Bank objects below are the
        // server's own state, not the app's.
        tapMenu(categories, R.id.action_save_recategorization);
        final Bank.Account salary = server.getBank().customers.get("10000001").agreements.get(0).account("4711-0000100011");
        final Bank.Movement netto = salary.movements.stream().filter(m -> m.text.equals("Netto")).findFirst().get();
        // The server's copy changes only after the request arrives, so the test polls the
        // movement's subCategory until it reads "22", and the assert after the wait fails the test
        // if that never happens.
        await(() -> "22".equals(netto.subCategory));
        assertEquals("22", netto.subCategory);
    }

    @Test
    public void accountLeftOutOfTheOverviewIsHeldByTheServerAndItsExpensesLeave() throws Exception {
        final Activity overview = openOverview();
        // The right-hand picker opens a dialog listing the accounts to include in the spending
        // figures.
        overview.findViewById(R.id.spending_picker_container_right).performClick();
        // Idling the main looper lets the dialog be shown before ShadowDialog is asked for the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping the salary account's row changes its choice, and the positive button then
        // confirms the dialog.
        tapText(dialog.getWindow().getDecorView(), "Lønkonto");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Bank.Account salary = server.getBank().customers.get("10000001").agreements.get(0).account("4711-0000100011");
        // Waits for two effects together: the server's flag cleared, and the housing category gone
        // from the overview that is already open.
        await(() -> !salary.includedInSpending && !AppStartTest.texts(overview).contains("Bolig"));
        assertTrue(!salary.includedInSpending);
        assertTrue(!AppStartTest.texts(overview).contains("Bolig"));
    }

    @Test
    public void swipingTheChartToIncomesListsTheIncomeCategories() throws Exception {
        final Activity overview = openOverview();
        ((ViewPager) overview.findViewById(R.id.spending_overview_chartPager)).setCurrentItem(0);
        // Page 0 of the chart pager is the income side, while the overview opens on the expenses,
        // as openOverview's category checks show.
        final List<String> texts = awaitTexts(overview, "Indtægter", "28,500.00");
        assertTrue(texts.containsAll(Arrays.asList("Indtægter", "28,500.00")));
        // Once the incomes are shown, the expense categories must have left the list.
        assertTrue(!texts.contains("Bolig"));
    }
}
