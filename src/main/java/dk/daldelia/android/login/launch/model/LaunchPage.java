package dk.daldelia.android.login.launch.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;

/**
 * One welcome or what's new page: a title, an HTML description and its image.
 */
public class LaunchPage implements RestApiModel {
    /**
     * Fixed, so serialized copies stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    @JsonProperty("title")
    private String title;

    @JsonProperty("description")
    private String description;

    /**
     * Stays null when the response has no resource.
     */
    @JsonProperty("resource")
    private Resource resource;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Resource getResource() {
        return resource;
    }
}
