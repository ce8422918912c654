package dk.daldelia.android.model;

import java.util.HashMap;

/**
 * Represented by a JSON object
 */
public class EntityKey extends HashMap<String, Object> implements RestApiModel {

    /**
     * The JSON object's keys and values are stored directly as map entries.
     */
    private static final long serialVersionUID = 1L;

}
