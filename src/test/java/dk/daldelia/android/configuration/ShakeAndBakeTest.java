package dk.daldelia.android.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.R;
import dk.daldelia.android.login.launch.LauncherActivity;
import dk.daldelia.mobilebank.AppStartTest;
import dk.daldelia.mobilebank.configuration.JutlanderConfiguration;

/** The environment / app id screen of test builds: the choice is stored and the restarted app uses it. */
@RunWith(RobolectricTestRunner.class)
public class ShakeAndBakeTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    @Test
    public void chosenEnvironmentAndAppIdMakeTheNextConfiguration() throws Exception {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        final ShakeAndBakeActivity screen = Robolectric.buildActivity(ShakeAndBakeActivity.class,
                ShakeAndBakeActivity.getLauncherIntent(app)).setup().get();
        System.out.println(AppStartTest.texts(screen));
        assertTrue(AppStartTest.texts(screen).containsAll(Arrays.asList("Environment", "http://localhost", "9070")));

        final ListView environments = screen.findViewById(R.id.shakeAndBake_environments);
        environments.performItemClick(environments.getAdapter().getView(0, null, environments), 0, 0);
        ((EditText) screen.findViewById(R.id.shakeAndBake_hreg)).setText("9217");
        screen.findViewById(R.id.button_done).performClick();

        assertEquals("http://localhost", PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.environment, null));
        assertEquals("9217", PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.appIdOverwrite, null));
        assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        AppStartTest.restartProcess();
        assertTrue(MobilebankConfiguration.getInstance() instanceof JutlanderConfiguration);
        assertEquals("http://localhost:9997/restapi/9217/",
                MobilebankConfiguration.getInstance().getSelectedApiService().getServiceBaseUrl());
    }
}
