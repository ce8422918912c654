/*
 * Holds one conversation thread as exchanged with the server: its key map, date, subject,
 * category, read flag and messages. The key map identifies the thread in later requests, and its
 * "threadId" entry serves as the plain id. Adding a message replaces the whole MessageList rather
 * than changing it in place.
 */
package dk.daldelia.android.messagethread.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.RestApiModel;

import java.util.Map;

import org.joda.time.LocalDateTime;

public class MessageThread implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> entityKey;
    private LocalDateTime date;
    private String subject;
    private String category;
    private MessageList messages;
    private boolean read;

    @JsonIgnore
    public String getId() {
        // Requires entityKey to be set and its "threadId" value to be a String; otherwise this
        // throws.
        return (String) this.getEntityKey().get("threadId");
    }

    public Map<String, Object> getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(Map<String, Object> entityKey) {
        this.entityKey = entityKey;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public MessageList getMessageList() {
        return messages;
    }

    public void setMessages(MessageList messages) {
        this.messages = messages;
    }

    @JsonIgnore
    public void addMessage(Message message) {
        // With at least one existing message, the new list is built from the current list and the
        // message. With a null list, a null array or zero messages, it is built from the message
        // alone.
        if (this.getMessageList() != null &&
                this.getMessageList().getMessages() != null &&
                this.getMessageList().getMessages().length >= 1) {
            this.setMessages(new MessageList(this.getMessageList(), message));
        } else {
            this.setMessages(new MessageList(message));
        }
    }

    @JsonIgnore
    public String getFirstMessage() {
        // Returns "" for a null list or an empty array, else the text of index 0; the multipart
        // create request sends this as its "message" part.
        if (this.getMessageList() != null) {
            return (this.getMessageList().getMessages().length == 0) ? "" : this.getMessageList().getMessages()[0].getMessage();
        }

        return "";
    }

}
