/*
 * Jackson deserializer that reads a JSON value as a tree node, parses its text as a full ISO
 * date-time and returns it at a fixed offset of plus two hours.
 */
package dk.daldelia.android.videomeeting.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class JSONDateTimeAdapter extends JsonDeserializer<DateTime> {

    private DateTimeFormatter formatter = ISODateTimeFormat.dateTime();

    @Override
    public DateTime deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = jp.getCodec().readTree(jp);
        String node_text = node.asText();
        // withZone keeps the instant given by the text's own offset but presents it at +02:00, so
        // 10:00+00:00 comes back as 12:00+02:00; text not fitting the pattern makes Joda throw
        // IllegalArgumentException.
        formatter = formatter.withZone(DateTimeZone.forOffsetHours(2));
        DateTime date = formatter.parseDateTime(node_text);
        return date;
    }
}
