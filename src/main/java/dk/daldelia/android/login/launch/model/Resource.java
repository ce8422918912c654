package dk.daldelia.android.login.launch.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.login.launch.LaunchCacheManager;
import dk.daldelia.android.model.RestApiModel;

/**
 * Image of a launch page: its file name and where to download it. The location (assets or disk)
 * is set by the app once the image is found.
 */
public class Resource implements RestApiModel {
    private static final long serialVersionUID = 1L;

    @JsonProperty("name")
    private String name;

    @JsonProperty("url")
    private String url;

    /**
     * Jackson ignores the field and both accessors, so it is never read from or written to JSON.
     * It stays null until setLocation is called.
     */
    @JsonIgnore
    private LaunchCacheManager.Location location;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @JsonIgnore
    public LaunchCacheManager.Location getLocation() {
        return location;
    }

    @JsonIgnore
    public void setLocation(LaunchCacheManager.Location location) {
        this.location = location;
    }
}
