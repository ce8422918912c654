/*
 * JSON body for adding a text-only message to an existing thread: the thread's key map plus the
 * message reduced to its text.
 */
package dk.daldelia.android.messagethread.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.Map;

public class MessageAddRequest implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private Message message;
    private Map<String, Object> threadKey;

    public MessageAddRequest(Message message, Map<String, Object> threadKey) {
        this.message = message;
        this.threadKey = threadKey;
    }

    public Map<String, Object> getThreadKey() {
        return threadKey;
    }

    /**
     * Exposes only the text, so the body's "message" is a string, not a full Message; message must
     * be non-null.
     */
    public String getMessage() {
        return message.getMessage();
    }

}
