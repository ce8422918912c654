/*
 * Robolectric tests for the card overview and the card widgets, run against the bank server from
 * BankServerRule. After log-in, each test builds a screen directly and polls it with awaitText.
 * Other test classes reuse awaitText. The widget test first adds both card widgets to the
 * day-to-day tab through DashboardDomainService, then builds the dashboard so it shows them.
 * tearDown ends the app process after each test.
 */
package dk.daldelia.android.wallet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;
import dk.daldelia.android.dashboard.model.WidgetType;
import dk.daldelia.android.dashboard.service.DashboardDomainService;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The card overview after log-in: the customer's cards and the virtual cards in their wallets; the card widgets. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    /** Idles the main looper until the screen shows {@code text}, for at most ten seconds; returns its texts. */
    public static List<String> awaitText(final Activity screen, final String text) throws InterruptedException {
        // The check runs on the joined string of all texts, so text matches a part of any one
        // text, not a whole element. On timeout the last texts are still returned, and the
        // caller's assertion reports the miss. The texts are printed each time for the test log.
        List<String> texts = AppStartTest.texts(screen);
        final long end = System.currentTimeMillis() + 10_000;
        while (!texts.toString().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            texts = AppStartTest.texts(screen);
        }
        System.out.println(texts);
        return texts;
    }

    @Test
    public void showsTheCardsOfTheLoggedInCustomer() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final WalletActivity screen = Robolectric.buildActivity(WalletActivity.class,
                WalletActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication())).setup().get();
        final List<String> texts = awaitText(screen, "Mastercard Debit");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Visa/Dankort", "Mastercard Debit", "Google Pay")));
    }

    @Test
    public void debitAndCreditCardWidgetsShowOnTheDashboard() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        // The user adds the two card widgets to the day-to-day tab, the tab the dashboard opens on.
        for (int i = 0; i < DashboardDomainService.getDashboardDomains().size(); i++) {
            if (DashboardDomainService.getDashboardDomains().get(i).getDomainTab() == DomainTab.DAY_2_DAY) {
                DashboardDomainService.INSTANCE.addDomainWidget(i, DomainWidget.createWidget(WidgetType.WALLET_LBA));
                DashboardDomainService.INSTANCE.addDomainWidget(i, DomainWidget.createWidget(WidgetType.CREDIT_CARD_LBA));
            }
        }
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication(), false)).setup().get();
        final List<String> texts = awaitText(dashboard, "Mastercard Debit");
        // Both widget titles, a card name and the show-all action must appear together.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Debit card", "Credit card", "Mastercard Debit", "Show all")));
        // A widget offers to show all, not to show itself.
        assertFalse(texts.toString(), texts.contains("Show widget"));
    }
}
