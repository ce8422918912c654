/*
 * Robolectric tests that run a real login call through LoginService and record which callbacks of
 * an AbstractResponseListener fire, and in what order. Each test builds a WebViewActivity to own
 * the listener, starts the login, then pumps the main looper with await until a callback arrives.
 * Right and wrong PINs each give one outcome callback followed by done. If the owning activity is
 * finished before the result arrives, only destroyed is called.
 */
package dk.daldelia.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.BankServerRule;
import dk.daldelia.android.CoreTestApplication;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiErrorException;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;

/** AbstractAsync through TaskQueue: the outcome of the background step reaches exactly one listener callback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class AbstractAsyncTest {

    @Rule
    public BankServerRule server = new BankServerRule();

    /** Records the callbacks in the order they come. */
    private static class Recorder extends AbstractResponseListener<UserAndAgreement[]> {
        /**
         * Callback names in arrival order, compared as a whole list such as "[success, done]".
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Set only by success, so it stays null when the call fails.
         */
        UserAndAgreement[] result;
        NetworkError error;

        Recorder(WebViewActivity activity) {
            super(activity);
        }

        @Override public void success(UserAndAgreement[] result) { this.result = result; calls.add("success"); }
        @Override public void error(NetworkError error, UserAndAgreement[] result) { this.error = error; calls.add("error"); }
        @Override public void destroyed(UserAndAgreement[] result) { calls.add("destroyed"); }
        @Override public void done() { calls.add("done"); }
    }

    /**
     * Builds the activity through setup, which runs it up to resumed, so the listener has a live
     * activity to report to.
     */
    private static ActivityController<WebViewActivity> startActivity() {
        return Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.getLauncherIntent(
                MobilebankApplication.getMobilbankApplication(),
                WebViewActivity.WebViewConfiguration.getNormalConfiguration("http://localhost:9997/", "Test", null)))
                .setup();
    }

    /** Runs the main looper until the task has called back, for at most ten seconds. */
    private static void await(Recorder listener) throws InterruptedException {
        // Each pass sleeps so the background work can progress, then runs the callbacks posted to
        // the main looper. The loop ends at the first recorded callback. The order assertions
        // therefore need the outcome callback and done to arrive in the same idle pass. On timeout
        // it returns quietly, and the assertions report the failure.
        final long end = System.currentTimeMillis() + 10_000;
        while (listener.calls.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void rightPinGoesToSuccessThenDone() throws Exception {
        final Recorder listener = new Recorder(startActivity().get());
        LoginService.login(listener, "10000001", "1234");
        await(listener);
        assertEquals("[success, done]", listener.calls.toString());
        // One customer with one PIN yields an array of exactly one user and agreement.
        assertEquals(1, listener.result.length);
    }

    @Test
    public void wrongPinGoesToErrorThenDone() throws Exception {
        final Recorder listener = new Recorder(startActivity().get());
        LoginService.login(listener, "10000001", "9999");
        await(listener);
        assertEquals("[error, done]", listener.calls.toString());
        assertTrue(listener.error instanceof RestApiErrorException);
        // A wrong PIN comes back as a REST error with code UNAUTHORIZED, not as some other kind of
        // network error.
        assertEquals(ErrorCode.UNAUTHORIZED, ((RestApiErrorException) listener.error).getErrorCode());
        assertNull(listener.result);
    }

    @Test
    public void resultForAFinishedActivityGoesToDestroyedOnly() throws Exception {
        final ActivityController<WebViewActivity> controller = startActivity();
        final Recorder listener = new Recorder(controller.get());
        LoginService.login(listener, "10000001", "1234");
        // The activity finishes before the looper has run any callback. The result is then
        // delivered to a finishing activity, and only destroyed fires, with no done after it.
        controller.get().finish();
        await(listener);
        assertEquals("[destroyed]", listener.calls.toString());
    }
}
