/*
 * Holds the meeting address that MeetingService fetches, with plain accessors.
 */
package dk.daldelia.android.videomeeting.model;

public class MeetingUrl {
    String meetingUrl;

    public String getMeetingUrl() {
        return meetingUrl;
    }

    public void setMeetingUrl(String meetingUrl) {
        this.meetingUrl = meetingUrl;
    }
}
