/*
 * Opens the dashboard that a returning customer sees before log-in, waits for the currency tile to
 * show the rule's server rates, taps one rate, and checks that the converter opens for that
 * currency and converts an entered amount.
 */
package dk.daldelia.android.currency;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.LoginTest;
import dk.daldelia.android.sharedpayment.PaymentWidgetTest;
import dk.daldelia.mobilebank.AppStartTest;

/**
 * The currency tile of the dashboard a returning customer sees before log-in: the bank's rates; a tapped rate opens
 * the converter for that currency.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyWidgetTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void aTappedRateOpensTheConverterForThatCurrency() throws Exception {
        final Activity dashboard = PaymentWidgetTest.showing(LoginTest.returningCustomer("10000001").get(1), R.id.currency_widget_listview);
        final List<String> rates = Screens.await(dashboard, "EUR", "USD", "684.10");
        assertTrue(rates.toString(), rates.contains("684.10"));

        final Activity converter = Screens.click(dashboard, "USD");
        // Screens.click returns the screen that the tap started, and it must be the currency
        // screen.
        assertTrue(converter instanceof CurrencyActivity);
        Screens.await(converter, "USD Amerikanske dollar");
        ((EditText) converter.findViewById(R.id.converterAmount)).setText("100");
        // 100 DKK at the tile's rate of 684.10 DKK per 100 USD is 100 / 6.841 ≈ 14.618, which is
        // shown rounded to two decimals as 14.62.
        final List<String> texts = Screens.await(converter, "100.00 DKK = 14.62 USD");
        assertTrue(texts.toString(), texts.contains("100.00 DKK = 14.62 USD"));
    }
}
