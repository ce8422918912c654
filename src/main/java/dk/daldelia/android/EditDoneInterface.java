/*
 * Declares a single no-argument callback, onEditDoneOrNext, for implementers to handle.
 */
package dk.daldelia.android;

public interface EditDoneInterface {
    void onEditDoneOrNext();
}
