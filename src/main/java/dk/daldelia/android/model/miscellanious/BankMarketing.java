/*
 * Time-limited marketing text with start and end moments, a check for whether it is live now, and
 * an MD5 fingerprint of its contents.
 */
package dk.daldelia.android.model.miscellanious;

import android.text.TextUtils;

import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.util.HashUtils;

import java.security.NoSuchAlgorithmException;

import org.joda.time.LocalDateTime;

public class BankMarketing implements RestApiModel {
    private static final long serialVersionUID = 1L;
    private LocalDateTime start;
    private LocalDateTime end;
    private String marketing;

    public LocalDateTime getStart() {
        return start;
    }

    public void setStart(LocalDateTime start) {
        this.start = start;
    }

    public LocalDateTime getEnd() {
        return end;
    }

    public void setEnd(LocalDateTime end) {
        this.end = end;
    }

    public String getMarketing() {
        return marketing;
    }

    public void setMarketing(String marketing) {
        this.marketing = marketing;
    }

    /**
     * Active only when start, end and a non-empty text are all present and the current time lies
     * strictly between start and end. At exactly start or end it is inactive. Joda's toDate
     * interprets the local date-times in the device's default time zone.
     */
    public boolean isActive() {
        boolean active = false;
        if (start != null && end != null) {
            long currentTime = System.currentTimeMillis();
            final long dateTimeStart = start.toDate().getTime();
            final long dateTimeEnd = end.toDate().getTime();

            if (!TextUtils.isEmpty(marketing) && dateTimeStart < currentTime && dateTimeEnd > currentTime) {
                active = true;
            }
        }
        return active;
    }

    public String getMd5HashValue() throws NoSuchAlgorithmException {
        if (start != null && end != null) {
            final long dateTimeStart = start.toDate().getTime();
            final long dateTimeEnd = end.toDate().getTime();
            // Adds the two epoch millisecond values and puts the sum in front of the text; for
            // example, start 1000 and end 3000 give "4000" followed by the text. A null text
            // counts as empty, and without both times the method returns "".
            final long timeCombination = dateTimeStart + dateTimeEnd;
            String valueToHash = timeCombination + (marketing != null ? marketing : "");
            return HashUtils.getMd5HashValue(valueToHash);
        } else {
            return "";
        }
    }
}
