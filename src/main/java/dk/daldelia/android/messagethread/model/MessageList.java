package dk.daldelia.android.messagethread.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The messages of a thread and the names of the people taking part in it.
 */
public class MessageList implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private Message[] messages;
    private String[] attendees;

    public MessageList() {
    }

    public MessageList(Message message) {
        this.messages = new Message[]{message};
    }

    /**
     * A copy of the given list with the message appended.
     */
    public MessageList(MessageList messageList, Message message) {
        final Message[] old = messageList.getMessages();
        this.messages = new Message[old.length + 1];
        System.arraycopy(old, 0, this.messages, 0, old.length);
        this.messages[old.length] = message;
        this.attendees = messageList.getAttendees();
    }

    public Message[] getMessages() {
        return messages;
    }

    public void setMessages(Message[] messages) {
        this.messages = messages;
    }

    public String[] getAttendees() {
        return attendees;
    }

    public void setAttendees(String[] attendees) {
        this.attendees = attendees;
    }
}
