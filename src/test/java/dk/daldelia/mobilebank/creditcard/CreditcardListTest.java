/*
 * Fetches the credit cards through CreditCardService, with a WebViewActivity as the host of the
 * response listener. It then builds CreditcardListActivity from the fetched accounts, checks its
 * texts, taps the first row and builds the movements screen from the intent that tap recorded.
 * idleUntil is the shared wait: it checks a condition, sleeping 20 ms and idling the main looper
 * between checks, for up to ten seconds. On timeout it returns quietly, leaving the next lookup or
 * assertion to report the failure.
 */
package dk.daldelia.mobilebank.creditcard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.mobilebank.AppStartTest;
import dk.daldelia.mobilebank.creditcard.model.CreditCardResponse;
import dk.daldelia.mobilebank.creditcard.service.CreditCardService;

/** The credit cards the dashboard widget fetched, listed; a tap opens the card's movements. */
@RunWith(RobolectricTestRunner.class)
public class CreditcardListTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Resets the app's static state after each test, as a new process would start.
        AppStartTest.endProcess();
    }

    private static void idleUntil(final java.util.function.BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsTheCardsAndOpensTheMovementsOfOne() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        // The host page URL and title only serve to build a live activity for the listener below.
        final WebViewActivity host = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.getLauncherIntent(app,
                WebViewActivity.WebViewConfiguration.getNormalConfiguration("http://localhost:9997/", "Test", null))).setup().get();
        // A list, because the anonymous listener can only capture an effectively final local;
        // success adds the response to it.
        final List<CreditCardResponse> fetched = new ArrayList<>();
        CreditCardService.getCreditCards(new AbstractResponseListener<CreditCardResponse>(host) {
            @Override
            public void success(final CreditCardResponse result) {
                fetched.add(result);
            }
        });
        // If success never runs, the list stays empty and the get below throws
        // IndexOutOfBoundsException.
        idleUntil(() -> !fetched.isEmpty());

        // The first response's accounts, as an array, are what the list screen's intent carries.
        final CreditcardListActivity list = Robolectric.buildActivity(CreditcardListActivity.class,
                CreditcardListActivity.getLauncherIntent(app, fetched.get(0).toArray(new Account[0]))).setup().get();
        final List<String> texts = AppStartTest.texts(list);
        System.out.println(texts);
        assertTrue(texts.containsAll(Arrays.asList("Credit cards", "Mastercard", "-1,250.00")));

        final ListView cards = list.findViewById(android.R.id.list);
        // Mimics a tap on row 0, passing its view, position and id as the list would; the
        // resulting intent is only recorded.
        cards.performItemClick(cards.getChildAt(0), 0, cards.getItemIdAtPosition(0));
        final Intent next = shadowOf(list).getNextStartedActivity();
        final Activity movements = Robolectric.buildActivity(CreditcardTransactionActivity.class, next).setup().get();
        // Movements load in the background, so the test waits for the expected merchant before
        // reading and asserting.
        idleUntil(() -> AppStartTest.texts(movements).contains("Restaurant Havnen"));
        System.out.println(AppStartTest.texts(movements));
        assertTrue(AppStartTest.texts(movements).contains("Restaurant Havnen"));
    }
}
