package dk.daldelia.mobilebank.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;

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
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.mobilebank.AppStartTest;
import dk.daldelia.mobilebank.R;

/** The settings screen of the real app: language, simple menu and app version; a chosen language is kept. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void showsTheSettingsAndKeepsTheChosenLanguage() {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.getLauncherIntent(app)).setup().get();
        final List<String> texts = AppStartTest.texts(settings);
        System.out.println(texts);
        assertTrue(texts.containsAll(Arrays.asList("Settings", "Language", "English", "Simple menu")));
        assertTrue(texts.get(texts.size() - 1).contains("8.3.1"));

        // The user picks the second language in the list.
        final ListPreference language = (ListPreference) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settingsContentFrame)).findPreference("language");
        if (language.getOnPreferenceChangeListener().onPreferenceChange(language, "1")) {
            language.setValue("1");
        }
        assertEquals("1", PreferenceUtils.getMobilbankPreferences().getString("language", null));
        assertEquals(MobilebankConfiguration.getInstance().getAvailableLanguages().get(1), app.getLanguageLocale());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
