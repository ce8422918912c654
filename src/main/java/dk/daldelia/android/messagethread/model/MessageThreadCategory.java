package dk.daldelia.android.messagethread.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.RestApiModel;

import java.util.Map;

/**
 * A subject category a new thread can be filed under.
 */
public class MessageThreadCategory implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> entityKey;
    private String name;

    public Map<String, Object> getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(Map<String, Object> entityKey) {
        this.entityKey = entityKey;
    }

    /**
     * The id is the "categoryId" entry of the entity key, null when there is none.
     */
    @JsonIgnore
    public String getId() {
        return entityKey == null || entityKey.get("categoryId") == null ? null : String.valueOf(entityKey.get("categoryId"));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
