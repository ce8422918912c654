package dk.daldelia.android.wizard;

/**
 * A fragment that resets its state to its initial state
 */
public interface ResetFragment {
    /**
     * Puts the implementer back to its initial, empty state; called by the wizard and poly
     * fragment when they reset.
     */
    void reset();
}
