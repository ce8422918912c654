package dk.daldelia.android.messagethread.model;

import dk.daldelia.android.model.RestApiModel;

import org.joda.time.LocalDateTime;

/**
 * One message of a thread; a message written in the app carries only its text until the server
 * returns it with sender, date and attachments.
 */
public class Message implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String message;
    private String username;
    private boolean customer;
    private LocalDateTime date;
    private FileRef[] attachments;

    public Message() {
    }

    public Message(String text) {
        this.message = text;
        this.customer = true;
        this.date = new LocalDateTime();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isCustomer() {
        return customer;
    }

    public void setCustomer(boolean customer) {
        this.customer = customer;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    public FileRef[] getAttachments() {
        return attachments;
    }

    public void setAttachments(FileRef[] attachments) {
        this.attachments = attachments;
    }
}
