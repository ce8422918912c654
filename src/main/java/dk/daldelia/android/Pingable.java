package dk.daldelia.android;

/**
 * Implemented by an activity that wants to hear each time one of its task fragments resumes, so it
 * can keep the server session alive.
 */
public interface Pingable {

    /**
     * Runs on every resume of a task fragment, so it should be cheap.
     */
    void ping();
}
