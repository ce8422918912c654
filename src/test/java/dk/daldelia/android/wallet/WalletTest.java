package dk.daldelia.android.wallet;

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
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;

/** The card overview after log-in: the customer's cards and the virtual cards in their wallets. */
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
}
