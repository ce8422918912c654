package dk.daldelia.android;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import dk.daldelia.bankserver.BankServer;

/**
 * Starts the bank server replacement (stubs/server) on the port the app's settings name, fresh for each test.
 */
public class BankServerRule extends ExternalResource {

    private BankServer server;

    @Override
    protected void before() throws Throwable {
        // The test key store is installed before the Firebase provider and the server start.
        TestAndroidKeyStore.install();
        // The host's part: Android starts the manifest's providers with the app's process, Robolectric leaves it to us.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "dk.daldelia.mobilebank.firebaseinitprovider");
        // 9997 must match the port in the app's settings, or the app's calls miss this server.
        server = BankServer.start(9997);
    }

    /** The server's in-memory bank, to see what a job left there. */
    public dk.daldelia.bankserver.Bank getBank() {
        return server.getBank();
    }

    /** Stops the bank, as when it can't be reached; the app goes on. */
    public void stopBank() {
        server.stop();
    }

    @Override
    protected void after() {
        // Stops the server and clears the Firebase instances, so the next test's before() can set
        // up the provider again.
        server.stop();
        FirebaseApp.clearInstancesForTest();
    }
}
