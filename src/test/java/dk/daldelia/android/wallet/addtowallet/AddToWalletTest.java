/*
 * Robolectric tests for adding a card to Google Pay from the card overview, run against the bank
 * server from BankServerRule. When Google Pay is installed, a tap on a card's add button sends the
 * bank's card data in an intent to Google Pay. The test returns an OK result by hand, and the
 * rebuilt card overview then shows one more Google Pay token. Without the package, the add screen
 * shows a toast and finishes. tearDown clears the cached cards and ends the process.
 */
package dk.daldelia.android.wallet.addtowallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.android.wallet.R;
import dk.daldelia.android.wallet.WalletActivity;
import dk.daldelia.android.wallet.WalletTest;
import dk.daldelia.android.wallet.service.WalletService;
import dk.daldelia.mobilebank.AppStartTest;

/**
 * Adding a card to Google Pay from the card overview's menu: the bank hands over the card's data, Google Pay (the
 * host app) takes it, and the card then shows a Google Pay token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class AddToWalletTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // A new process starts with no cards cached (this one holds the token added here).
        WalletService.resetCards();
        AppStartTest.endProcess();
    }

    @Test
    public void addsTheMastercardToGooglePay() throws Exception {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        // Installing the Google Pay package in the shadow package manager is what lets the add
        // screen go on. The second test leaves it out.
        final PackageInfo googlePay = new PackageInfo();
        googlePay.packageName = "com.google.android.apps.walletnfcrel";
        shadowOf(app.getPackageManager()).installPackage(googlePay);
        TestLogIn.logIn("10000001", "1234");
        final WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class,
                WalletActivity.getLauncherIntent(app)).setup().get();
        WalletTest.awaitText(wallet, "Mastercard Debit");
        assertTrue(shadowOf(wallet).clickMenuItem(R.id.action_add_to_wallet));

        // The activity that the menu item started is built by hand from its intent, as Robolectric
        // does not launch it.
        final AddToWalletActivity screen = Robolectric.buildActivity(AddToWalletActivity.class,
                shadowOf(wallet).getNextStartedActivity()).setup().get();
        WalletTest.awaitText(screen, "Mastercard Debit");
        final RecyclerView cards = screen.findViewById(R.id.enrollableCardlist);
        // Only rows the list has laid out are visited, and the add button is clicked on the card
        // titled "Mastercard Debit".
        for (int i = 0; i < cards.getChildCount(); i++) {
            final View row = cards.getChildAt(i);
            if ("Mastercard Debit".contentEquals(((TextView) row.findViewById(R.id.cardTitle)).getText())) {
                row.findViewById(R.id.addToGooglePayButton).performClick();
            }
        }
        // The bank's card data goes to Google Pay, which the user finishes there.
        ShadowActivity.IntentForResult toGooglePay = null;
        // Each getNextStartedActivityForResult call takes one intent off the queue. The loop
        // therefore drops started intents that name no package and keeps polling, for up to 30
        // seconds, until the intent to Google Pay appears.
        final long end = System.currentTimeMillis() + 30_000;
        while ((toGooglePay == null || toGooglePay.intent.getPackage() == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            toGooglePay = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals("com.google.android.apps.walletnfcrel", toGooglePay.intent.getPackage());
        assertEquals("Mastercard Debit", toGooglePay.intent.getStringExtra("displayName"));
        // Robolectric does not return results between activities by itself, so the OK result is
        // delivered by hand. The confirmation toast follows from that result.
        shadowOf(screen).receiveResult(toGooglePay.intent, Activity.RESULT_OK, null);
        assertEquals("The card is added to Google Pay", ShadowToast.getTextOfLatestToast());

        // A fresh overview reloads the cards, so the new token must come from the stored card
        // data, not the add screen.
        final WalletActivity after = Robolectric.buildActivity(WalletActivity.class,
                WalletActivity.getLauncherIntent(app)).setup().get();
        // Beside the Visa card's Google Pay token, the Mastercard now has one too.
        final List<String> texts = WalletTest.awaitText(after, "Mastercard Debit");
        // frequency counts whole texts equal to "Google Pay", so exactly two cards must carry a
        // token.
        assertEquals(texts.toString(), 2, Collections.frequency(texts, "Google Pay"));
    }

    @Test
    public void withoutGooglePayTheScreenTellsAndCloses() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final AddToWalletActivity screen = Robolectric.buildActivity(AddToWalletActivity.class,
                AddToWalletActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication())).setup().get();
        // One idle pass of the main looper runs the screen's check. Google Pay is not installed
        // here, so the screen shows the toast and finishes.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Google Pay cannot be reached right now", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
