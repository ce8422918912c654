package dk.daldelia.android.sharedpayment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.LoginTest;
import dk.daldelia.mobilebank.AppStartTest;

/** The dashboard's payment tile: its two buttons open the transfer form and the giro form. */
@RunWith(RobolectricTestRunner.class)
public class PaymentWidgetTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    /** Logs Jens Hansen in on the keypad from the app's start and shows the dashboard's tab whose widgets hold the view with this id. */
    public static Activity dashboardShowing(final int viewId) throws Exception {
        // Logs in with the test customer's number and PIN, then looks for the view.
        return showing(LoginTest.dashboard("10000001", "1234"), viewId);
    }

    /** Shows the dashboard's tab whose widgets hold the view with this id. */
    public static Activity showing(final Activity dashboard, final int viewId) throws Exception {
        final ViewPager pager = dashboard.findViewById(dk.daldelia.android.dashboard.R.id.container);
        // The pager's pages arrive asynchronously. Before they do, the count is 0 and the loop
        // below would try no tab.
        Screens.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        // Stops at the first tab that shows the view. If no tab does, it returns after trying them
        // all, and the view is still missing.
        for (int tab = 0; dashboard.findViewById(viewId) == null && tab < pager.getAdapter().getCount(); tab++) {
            pager.setCurrentItem(tab);
            // Gives the selected page time to build its widgets before the view is looked up
            // again.
            Screens.await(dashboard);
        }
        return dashboard;
    }

    @Test
    public void itsButtonsOpenTheTransferAndTheGiroForms() throws Exception {
        final Activity dashboard = dashboardShowing(R.id.buttonTransfer);
        final View transfer = dashboard.findViewById(R.id.buttonTransfer);
        final View giro = dashboard.findViewById(R.id.buttonPayment);

        // getNextStartedActivity consumes each started intent. So the second assertion sees only
        // the giro form's intent.
        transfer.performClick();
        assertEquals("dk.daldelia.android.transfer.TransferActivityNoWizard",
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        giro.performClick();
        assertEquals("dk.daldelia.android.payment.giro.GiroActivity",
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
