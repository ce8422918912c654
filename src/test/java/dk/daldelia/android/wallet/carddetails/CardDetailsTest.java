/*
 * Runs blocking a card end to end under Robolectric against the fake bank of BankServerRule. The
 * test logs in, opens the wallet, taps a card, opens its details, chooses block from the menu,
 * fills the signing dialog and waits until the card shows as blocked. Robolectric only records the
 * activities a screen starts, so each next screen is built by hand from the recorded intent. Every
 * wait polls the same way: sleep 20 ms, then run the main looper's queued work, for up to ten
 * seconds, so results from background threads get delivered.
 */
package dk.daldelia.android.wallet.carddetails;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.android.wallet.R;
import dk.daldelia.android.wallet.WalletActivity;
import dk.daldelia.android.wallet.WalletTest;
import dk.daldelia.mobilebank.AppStartTest;

/** Blocking a card from its details: the user signs with PIN and SMS code, and the card then shows as blocked. */
@RunWith(RobolectricTestRunner.class)
public class CardDetailsTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        // Clears the static app state left by this test, so the next test starts as a fresh
        // process would.
        AppStartTest.endProcess();
    }

    /** The shown dialog fragment of the screen, waiting at most ten seconds for it. */
    private static DialogFragment awaitDialog(final FragmentActivity screen) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                // A dialog fragment counts only once its dialog exists; before that getDialog is
                // null and the search goes on.
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                    return (DialogFragment) fragment;
                }
            }
            Thread.sleep(20);
            // Sleeping alone would deliver nothing: background results wait on the main looper
            // until it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("No dialog shown");
    }

    @Test
    public void blockingACardWithSigningLeavesItBlocked() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        final WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class,
                WalletActivity.getLauncherIntent(MobilebankApplication.getMobilbankApplication())).setup().get();
        WalletTest.awaitText(wallet, "Mastercard Debit");
        final RecyclerView cards = wallet.findViewById(R.id.blockcard_wallet_listview);
        // Taps the last row the list has laid out; the wallet was first awaited until "Mastercard
        // Debit" showed, so the rows are there.
        cards.getChildAt(cards.getChildCount() - 1).performClick();
        // The click only records the intent; the details screen is built from it next.
        final Intent details = shadowOf(wallet).getNextStartedActivity();

        final CardDetailsActivity screen = Robolectric.buildActivity(CardDetailsActivity.class, details).setup().get();
        // awaitText returns the screen's texts once "Aktiv" shows, and the card's name must be
        // among them.
        assertTrue(WalletTest.awaitText(screen, "Aktiv").contains("Mastercard Debit"));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_block));

        final AlertDialog otp = (AlertDialog) awaitDialog(screen).getDialog();
        final long end = System.currentTimeMillis() + 10_000;
        // The PIN field is polled until enabled with the same ten-second limit; on timeout the
        // loop simply ends and the steps below go on.
        while (!otp.findViewById(dk.daldelia.android.R.id.otpPin).isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((EditText) otp.findViewById(dk.daldelia.android.R.id.otpPin)).setText("1234");
        ((EditText) otp.findViewById(dk.daldelia.android.R.id.otpSms)).setText(server.getBank().lastSmsCode);
        otp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final List<String> texts = WalletTest.awaitText(screen, "Spærret");
        // The texts are the assertion's message, so a failure shows what the screen held.
        assertTrue(texts.toString(), texts.contains("Spærret"));
    }
}
