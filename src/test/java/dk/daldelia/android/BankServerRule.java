package dk.daldelia.android;

import org.junit.rules.ExternalResource;

import dk.daldelia.bankserver.BankServer;

/**
 * Starts the bank server replacement (stubs/server) on the port the app's settings name, fresh for each test.
 */
public class BankServerRule extends ExternalResource {

    private BankServer server;

    @Override
    protected void before() throws Throwable {
        TestAndroidKeyStore.install();
        server = BankServer.start(9997);
    }

    /** The server's in-memory bank, to see what a job left there. */
    public dk.daldelia.bankserver.Bank getBank() {
        return server.getBank();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
