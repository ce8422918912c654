package dk.daldelia.android.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.keyboard.NumberKeyView;
import dk.daldelia.android.login.login.service.TestLogIn;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;
import dk.daldelia.mobilebank.configuration.MobilebankAppConfiguration;

/**
 * The quick transfer between two given accounts (amount, text, confirm). Nothing in the app offers it yet, so it is
 * started with the intent AppConfiguration.getQuickTransferIntent builds.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickTransferActivityTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    private static void press(final View view, final int digit) {
        if (view instanceof NumberKeyView && ((NumberKeyView) view).getNumericValue() == digit
                && ((NumberKeyView) view).getType() == NumberKeyView.KeyType.numeric) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            press(((ViewGroup) view).getChildAt(i), digit);
        }
    }

    @Test
    public void movesTheAmountBetweenTheTwoAccounts() throws Exception {
        TestLogIn.logIn("10000001", "1234");
        AccountService.INSTANCE.getAccounts(false);
        final QuickTransferActivity activity = (QuickTransferActivity) Screens.open(MobilebankAppConfiguration.getInstance()
                        .getQuickTransferIntent(MobilebankApplication.getMobilbankApplication(),
                                AccountService.getAccountById("4711.100011"), AccountService.getAccountById("4711.100029")));
        for (int digit : new int[]{2, 5, 0, 0}) {
            press(activity.findViewById(R.id.numericKeyboard), digit);
        }
        Screens.await(() -> activity.getViewPager().getAdapter().getCount() == 3);
        activity.getViewPager().setCurrentItem(1);
        Screens.await(activity);
        ((EditText) activity.findViewById(R.id.text)).setText("Til opsparing");
        activity.getViewPager().setCurrentItem(2);
        Screens.await(activity, "Til opsparing", "Opsparing");

        // The confirm page's menu comes with the next frame.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(((androidx.appcompat.widget.Toolbar) activity.findViewById(dk.daldelia.android.R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_pay, 0));
        Screens.await(activity::isFinishing);
        final Bank.Agreement agreement = server.getBank().customers.get("10000001").agreements.get(0);
        assertEquals(-2_500, agreement.account("4711.100011").movements.get(0).amount);
        assertEquals("Til opsparing", agreement.account("4711.100011").movements.get(0).text);
        assertEquals(5_002_500, agreement.account("4711.100029").balance);
    }
}
