/*
 * Walks a returning user from the launcher to the dashboard and opens settings through the menu.
 * It then picks the second language in the dialog and checks that the app comes back as a Danish
 * dashboard and that the choice survives a simulated process restart. Screens opens intents and
 * waits for texts and dialogs, while next() skips recorded intents aimed outside the app's
 * package. The teardown calls Screens.closeAll before endProcess resets static state.
 */
package dk.daldelia.mobilebank.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.investment.Screens;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.mobilebank.AppStartTest;
import dk.daldelia.mobilebank.R;

/** The settings screen of the real app, opened from the dashboard's menu: language, simple menu and app version;
 * choosing Dansk shows the app in Danish, and the choice is kept. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeAll();
        AppStartTest.endProcess();
    }

    /** The app's next screen, past what the screens asked of the system (a permission). */
    private static Activity next(final Activity screen) throws Exception {
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Intents without a component or for another package, such as a permission request, are
        // passed over; once none are left, next becomes null and the loop throws
        // NullPointerException.
        while (next.getComponent() == null || !next.getComponent().getPackageName().equals(screen.getPackageName())) {
            next = shadowOf(screen).getNextStartedActivity();
        }
        return Screens.open(next);
    }

    @Test
    public void choosingDanskShowsTheAppInDanish() throws Exception {
        // A returning user: the welcome pages seen at the first start.
        PreferenceUtils.editPreferences(editor -> editor
                .putBoolean(PreferenceUtils.PreferenceKeys.welcomePagesShown.name(), true)
                .putString(PreferenceUtils.PreferenceKeys.loggedInAppVersion.name(), "8.3.1"));
        // launch returns the screens in start order, launcher, dashboard, log-in, so index 1 is
        // the dashboard.
        final Activity dashboard = AppStartTest.launch(LoginActivity.class).get(1); // under the log-in screen
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_settings));
        final Activity settings = next(dashboard);
        final List<String> texts = Screens.await(settings, "Settings", "Language", "English", "Simple menu");
        // The last visible text must carry the version 8.3.1.
        assertTrue(texts.get(texts.size() - 1).contains("8.3.1"));

        Screens.click(settings, "Language");
        final ListView languages = ((AlertDialog) Screens.awaitDialog("Dansk")).getListView();
        // Position 1 and id 1 pick the second entry of the dialog that showed "Dansk".
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        // Idling runs the choice's handling, which records the intent read next.
        shadowOf(Looper.getMainLooper()).idle();
        final Activity restarted = next(settings);
        assertEquals(DashboardActivity.class, restarted.getClass());
        // Danish texts the restarted dashboard must show.
        final String[] danish = {"Log på", "Spær kort", "Find os", "Valutaberegner"};
        assertTrue(Screens.await(restarted, danish).containsAll(Arrays.asList(danish)));

        // endProcess clears the static state and onCreate runs again, so the locale checked next
        // comes from what the app loads at start, not from memory.
        AppStartTest.restartProcess();
        assertEquals(Language.DA_DK, MobilebankApplication.getMobilbankApplication().getLanguageLocale());
    }
}
