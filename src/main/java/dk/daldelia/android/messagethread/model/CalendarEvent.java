package dk.daldelia.android.messagethread.model;

import java.util.Calendar;

/**
 * A meeting invitation read from an iCalendar attachment.
 */
public class CalendarEvent {

    private Calendar start;
    private Calendar end;
    private String title;
    private String summary;

    public Calendar getStart() {
        return start;
    }

    public void setStart(Calendar start) {
        this.start = start;
    }

    public Calendar getEnd() {
        return end;
    }

    public void setEnd(Calendar end) {
        this.end = end;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
