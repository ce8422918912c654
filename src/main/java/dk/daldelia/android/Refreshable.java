package dk.daldelia.android;

/**
 * A screen or fragment that can reload the data it shows.
 */
public interface Refreshable {

    /**
     * Reloads the shown data; what and how is left to the implementer.
     */
    void refresh();
}
