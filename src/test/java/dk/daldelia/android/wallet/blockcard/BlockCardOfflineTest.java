/*
 * Robolectric tests for the offline block-card screen, which is opened from its launcher intent
 * with no login. Each test waits for a text holding part of the phone number, then checks that the
 * full international form is one of the screen's texts. The second test runs the same check again
 * after the activity is recreated, as on a rotation. A JUnit rule supplies the bank server for
 * each test, and tearDown ends the app process after every test.
 */
package dk.daldelia.android.wallet.blockcard;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.wallet.WalletTest;
import dk.daldelia.mobilebank.AppStartTest;

/** Blocking a card without logging in: the screen shows the bank's phone numbers to call. */
@RunWith(RobolectricTestRunner.class)
public class BlockCardOfflineTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void showsTheBanksPhoneNumbersWithoutLogIn() throws Exception {
        final BlockCardOfflineActivity screen = Robolectric.buildActivity(BlockCardOfflineActivity.class,
                BlockCardOfflineActivity.Companion.getLauncherIntent(MobilebankApplication.getMobilbankApplication())).setup().get();
        // The wait matches only the fragment "70 10 10 10", but the assertion needs "+45 70 10 10
        // 10" as one whole entry of the list, so a number shown without its country code still
        // fails.
        final List<String> texts = WalletTest.awaitText(screen, "70 10 10 10");
        assertTrue(texts.toString(), texts.contains("+45 70 10 10 10"));
    }

    @Test
    public void theNumbersStayWhenThePhoneIsTurned() throws Exception {
        final ActivityController<BlockCardOfflineActivity> controller = Robolectric.buildActivity(BlockCardOfflineActivity.class,
                BlockCardOfflineActivity.Companion.getLauncherIntent(MobilebankApplication.getMobilbankApplication())).setup();
        WalletTest.awaitText(controller.get(), "70 10 10 10");
        // recreate() destroys the activity and builds a new instance, so controller.get()
        // afterwards returns the new screen, which must show the numbers again on its own.
        controller.recreate();
        final List<String> texts = WalletTest.awaitText(controller.get(), "70 10 10 10");
        assertTrue(texts.toString(), texts.contains("+45 70 10 10 10"));
    }
}
