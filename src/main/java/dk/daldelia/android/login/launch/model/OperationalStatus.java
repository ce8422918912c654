/*
 * Carries one operational status message (title, message, start time and priority) returned by the
 * status service. It also defines integer codes for block, slowness, instability and
 * service-window states.
 */
package dk.daldelia.android.login.launch.model;

import dk.daldelia.android.model.RestApiModel;

public class OperationalStatus implements RestApiModel {

    /**
     * None of these codes is read inside this class; they are plain ints kept beside the model so
     * callers can compare a status value against them.
     */
    public static final int HARD_BLOCK = 10;
    public static final int SOFT_BLOCK_0 = 20;
    public static final int SOFT_BLOCK_1 = 21;
    public static final int SOFT_BLOCK_2 = 22;
    public static final int LONG_RESPONSE_TIMES = 30;
    public static final int UNSTABLE = 40;
    public static final int SERVICE_WINDOW = 50;

    private String title;
    private String message;
    /**
     * Kept as the raw string from the response; nothing here parses it into a date or time.
     */
    private String activeFrom;
    /**
     * Boxed, so it stays null when the response lacks a priority; unboxing it without a null check
     * throws NullPointerException.
     */
    private Integer priority;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getActiveFrom() {
        return activeFrom;
    }

    public void setActiveFrom(String activeFrom) {
        this.activeFrom = activeFrom;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
