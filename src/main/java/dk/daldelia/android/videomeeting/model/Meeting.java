/*
 * Holds one video meeting bound from a REST response: an id, subject and host, plus a nested Time
 * whose start and end are each a TimeValue. A TimeValue pairs ready-made display text with a Joda
 * DateTime, so callers can show the one and compute with the other. All three classes are mutable
 * beans with a getter and setter per field. A field missing from the payload stays null, so time,
 * start, end and timestamp need null checks before use.
 */
package dk.daldelia.android.videomeeting.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import dk.daldelia.android.model.RestApiModel;

import org.joda.time.DateTime;

/**
 * A video meeting with the bank: subject, host and when it starts and ends.
 */
public class Meeting implements RestApiModel {
    /**
     * Fixed so a serialized Meeting stays readable while the fields are unchanged; each nested
     * class pins its own.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String subject;
    private String host;
    private Time time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    /**
     * Start and end of a meeting.
     */
    public static class Time implements RestApiModel {
        private static final long serialVersionUID = 1L;

        private TimeValue start;
        private TimeValue end;

        public TimeValue getStart() {
            return start;
        }

        public void setStart(TimeValue start) {
            this.start = start;
        }

        public TimeValue getEnd() {
            return end;
        }

        public void setEnd(TimeValue end) {
            this.end = end;
        }
    }

    /**
     * A point in time as the server formats it for display and as an ISO timestamp.
     */
    public static class TimeValue implements RestApiModel {
        private static final long serialVersionUID = 1L;

        private String displayValue;
        /**
         * Only this field is read through JSONDateTimeAdapter; displayValue is taken as plain text
         * and is never derived from the timestamp.
         */
        @JsonDeserialize(using = JSONDateTimeAdapter.class)
        private DateTime timestamp;

        public String getDisplayValue() {
            return displayValue;
        }

        public void setDisplayValue(String displayValue) {
            this.displayValue = displayValue;
        }

        public DateTime getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(DateTime timestamp) {
            this.timestamp = timestamp;
        }
    }
}
