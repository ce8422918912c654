/*
 * Parses iCalendar text into a CalendarEvent by scanning for the first VEVENT block. createEvent
 * unfolds continuation lines and skips properties inside components nested in the event. It hands
 * date properties to parseDate and text properties to unescape. Lines outside the event are
 * ignored, and a property that is missing leaves its field unset.
 */
package dk.daldelia.android.messagethread;

import dk.daldelia.android.messagethread.model.CalendarEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the first event of an iCalendar (.ics) text: start, end, summary (title) and description.
 */
public class CalendarEventHelper {

    public static CalendarEvent createEvent(String icsText) throws ParseException {
        final CalendarEvent event = new CalendarEvent();
        // Folded lines continue on the next line after a leading space or tab.
        final String[] lines = icsText.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "").split("\n");
        boolean inEvent = false;
        int nested = 0;
        for (String line : lines) {
            if (line.startsWith("BEGIN:VEVENT")) {
                inEvent = true;
            } else if (line.startsWith("END:VEVENT")) {
                // Only the first event is read; any later event in the text is never looked at.
                break;
            } else if (inEvent && line.startsWith("BEGIN:")) {
                // A nested BEGIN raises the depth, so a DESCRIPTION inside a nested component
                // cannot overwrite the event's own.
                nested++;
            } else if (inEvent && line.startsWith("END:") && nested > 0) {
                nested--;
            } else if (inEvent && nested == 0) {
                final int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                // The name and its parameters are split on ';', so DTSTART;TZID=Europe/Oslo gives
                // the name DTSTART and the parameter TZID=Europe/Oslo. The value is cut at the
                // first colon only, so colons inside it are kept.
                final String[] nameAndParams = line.substring(0, colon).split(";");
                final String name = nameAndParams[0].toUpperCase(Locale.ROOT);
                final String value = line.substring(colon + 1);
                if (name.equals("DTSTART")) {
                    event.setStart(parseDate(value, nameAndParams));
                } else if (name.equals("DTEND")) {
                    event.setEnd(parseDate(value, nameAndParams));
                } else if (name.equals("SUMMARY")) {
                    event.setTitle(unescape(value));
                } else if (name.equals("DESCRIPTION")) {
                    event.setSummary(unescape(value));
                }
            }
        }
        return event;
    }

    /**
     * The zone is chosen in this order: the default zone, then any TZID parameter, then a trailing
     * Z, which forces UTC. An unknown TZID gives GMT, as TimeZone.getTimeZone does. An 8-character
     * value is a date only and means midnight in that zone. Any other value must match the
     * date-time pattern, or parse throws a ParseException up through createEvent.
     */
    private static Calendar parseDate(String value, String[] params) throws ParseException {
        TimeZone zone = TimeZone.getDefault();
        for (String param : params) {
            if (param.startsWith("TZID=")) {
                zone = TimeZone.getTimeZone(param.substring(5));
            }
        }
        final String pattern;
        if (value.endsWith("Z")) {
            zone = TimeZone.getTimeZone("UTC");
            value = value.substring(0, value.length() - 1);
        }
        pattern = value.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss";
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(zone);
        // A Calendar in the same zone keeps its fields reading as the event's local time.
        final Calendar calendar = Calendar.getInstance(zone);
        calendar.setTime(format.parse(value));
        return calendar;
    }

    private static String unescape(String value) {
        // Turns iCalendar text escapes back into characters: \n or \N becomes a line break, and an
        // escaped comma, semicolon or backslash becomes the plain character.
        return value.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\");
    }
}
