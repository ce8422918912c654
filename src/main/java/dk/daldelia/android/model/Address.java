package dk.daldelia.android.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An address as the server sends it. Nothing in the app reads its parts, so they are kept as
 * they came and sent back unchanged.
 */
public class Address implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion order is kept, so the fields are written back to the server in the order they
     * arrived.
     */
    private final LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value) {
        // A repeated name replaces the earlier value.
        properties.put(name, value);
    }
}
