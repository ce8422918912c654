package dk.daldelia.android.currency;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** The currency screen as the dashboard's currency tile opens it: the bank's rates in a list. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyActivityTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void showsTheBanksRates() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final CurrencyActivity activity = Robolectric.buildActivity(CurrencyActivity.class,
                CurrencyActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication())).setup().get();
        final long end = System.currentTimeMillis() + 10_000;
        while (!AppStartTest.texts(activity).contains("EUR") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final List<String> texts = AppStartTest.texts(activity);
        System.out.println(texts);
        assertTrue(texts.containsAll(Arrays.asList("EUR", "Euro", "USD", "Amerikanske dollar")));
    }
}
