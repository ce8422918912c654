/*
 * Data holder for a menu entry with a title, an endpoint and an image URL, each read and written
 * through plain getters and setters with no checks of its own.
 */
package dk.daldelia.android.entities;

import dk.daldelia.android.model.RestApiModel;

/**
 * A third-party menu entry; each becomes a web link widget on the dashboard.
 */
public class Menus implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String title;
    private String endpoint;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
