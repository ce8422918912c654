/*
 * Callback interface with three notifications about message threads: messages read, a message
 * added, and a new thread created.
 */
package dk.daldelia.android.integration;

public interface MessageThreadListener {
    void onMessagesRead();

    void onMessageAdded();

    void onNewMessageThreadCreated();
}
