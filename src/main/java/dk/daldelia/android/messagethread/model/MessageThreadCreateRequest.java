/*
 * JSON body for creating a thread without attachments: the chosen category's key, the thread
 * subject and a single message text. Only the thread's first message is carried; extra or missing
 * messages are logged, not rejected.
 */
package dk.daldelia.android.messagethread.model;

import android.util.Log;

import dk.daldelia.android.model.RestApiModel;

import java.util.Map;

public class MessageThreadCreateRequest implements RestApiModel {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "MessageThreadCreateRequest";

    private MessageThread messageThread;
    private Map<String, Object> categoryKey;


    public MessageThreadCreateRequest(MessageThread messageThread, Map<String, Object> categoryKey) {
        this.messageThread = messageThread;
        this.categoryKey = categoryKey;
    }

    public Map<String, Object> getCategoryKey() {
        return categoryKey;
    }

    public String getSubject() {
        return messageThread.getSubject();
    }

    public String getMessage() {
        // Example: with three messages this logs once and returns the first one's text. With a
        // null list or zero messages it logs and returns an empty string.
        if (messageThread.getMessageList() != null && messageThread.getMessageList().getMessages().length >= 1) {
            if (messageThread.getMessageList().getMessages().length > 1) {
                Log.i(TAG, "New thread has more than one message. Only first one will be saved");
            }
            return messageThread.getMessageList().getMessages()[0].getMessage();
        } else {
            Log.i(TAG, "New thread has no message");
            return "";
        }

    }

}
