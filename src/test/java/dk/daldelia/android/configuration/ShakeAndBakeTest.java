/*
 * Shakes the phone through Robolectric's sensor shadow twice: first with the app as built, where
 * nothing opens, then with the debuggable flag set and the process restarted, where the shake
 * starts the environment screen. The test picks the first environment, enters an app id and
 * presses done. It then checks the stored preferences, the start of the launcher and the killed
 * process. A final restart checks that the configuration built from those preferences points at
 * the local server with that id and shows Faroese log-in text.
 */
package dk.daldelia.android.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Process;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.List;

import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.R;
import dk.daldelia.android.login.launch.LauncherActivity;
import dk.daldelia.android.login.launch.WelcomeLaunchActivity;
import dk.daldelia.mobilebank.AppStartTest;
import dk.daldelia.mobilebank.configuration.FaroeIslandsBaseConfiguration;

/** The environment / app id screen, opened by a shake in test builds: the choice is stored and the restarted app uses it,
 * in the chosen bank's start language. */
@RunWith(RobolectricTestRunner.class)
public class ShakeAndBakeTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    @After
    public void tearDown() throws Exception {
        AppStartTest.endProcess();
    }

    /** Five strong movements of the phone within a second. */
    private static void shake() {
        final SensorManager sensors = (SensorManager) MobilebankApplication.getMobilbankApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 5; i++) {
            final float g = i % 2 == 0 ? 15 : -15;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {g, g, g}).build());
        }
    }

    @Test
    public void aShakeInATestBuildOpensTheSwitchWhoseChoiceMakesTheNextConfiguration() throws Exception {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        // The shadow sensor manager has no accelerometer until one is added here, and shake looks
        // up the default accelerometer for its events.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AppStartTest.launch(WelcomeLaunchActivity.class);
        shake();
        assertNull("a release build opens nothing on a shake", shadowOf(app).getNextStartedActivity());

        // A test build: the debuggable flag, read by the configuration when the app starts.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AppStartTest.restartProcess();
        AppStartTest.launch(WelcomeLaunchActivity.class);
        shake();
        final Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ShakeAndBakeActivity.class.getName(), opened.getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities(); // the splash screen, finished but never paused here, heard it too
        // The recorded intent is built into a real activity by hand, because the shadow only
        // records the start and does not create the screen.
        final ShakeAndBakeActivity screen = Robolectric.buildActivity(ShakeAndBakeActivity.class, opened).setup().get();
        System.out.println(AppStartTest.texts(screen));
        assertTrue(AppStartTest.texts(screen).containsAll(Arrays.asList("Environment", "http://localhost", "9070")));

        final ListView environments = screen.findViewById(R.id.shakeAndBake_environments);
        // The item is clicked through the list's own click path at position 0, and the later
        // asserts expect that first environment to be the local server.
        environments.performItemClick(environments.getAdapter().getView(0, null, environments), 0, 0);
        ((EditText) screen.findViewById(R.id.shakeAndBake_hreg)).setText("6460");
        // Pressing done stores the choices, starts the launcher and kills the process, as the four
        // asserts below check.
        screen.findViewById(R.id.button_done).performClick();

        assertEquals("http://localhost", PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.environment, null));
        assertEquals("6460", PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.appIdOverwrite, null));
        assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Restarting makes the configuration read the stored environment and app id afresh.
        AppStartTest.restartProcess();
        assertTrue(MobilebankConfiguration.getInstance() instanceof FaroeIslandsBaseConfiguration);
        // The base URL combines the local server, port 9997, the path restapi and the entered id
        // 6460.
        assertEquals("http://localhost:9997/restapi/6460/",
                MobilebankConfiguration.getInstance().getSelectedApiService().getServiceBaseUrl());
        // A Faroese bank starts in Faroese.
        final List<Activity> screens = AppStartTest.launch(WelcomeLaunchActivity.class);
        // The check uses the last of the screens that launch returns.
        assertTrue(AppStartTest.texts(screens.get(screens.size() - 1)).contains("Rita inn"));
    }
}
