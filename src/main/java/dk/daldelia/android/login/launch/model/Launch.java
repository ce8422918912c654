/*
 * Holds the launch response as two arrays of LaunchPage, the welcome pages and the news pages,
 * which Jackson fills from the JSON keys "welcomePages" and "newsPages". Plain getters and setters
 * read and write them.
 */
package dk.daldelia.android.login.launch.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;

public class Launch implements RestApiModel {
    private static final long serialVersionUID = 1L;

    /**
     * The JSON key is fixed by this annotation, not by the field name, so the field can be renamed
     * without changing the wire format.
     */
    @JsonProperty("welcomePages")
    private LaunchPage[] welcomePageList;

    @JsonProperty("newsPages")
    private LaunchPage[] whatsNewPageList;

    public LaunchPage[] getWelcomePageList() {
        return welcomePageList;
    }

    public void setWelcomePageList(LaunchPage[] welcomePageList) {
        this.welcomePageList = welcomePageList;
    }

    public LaunchPage[] getWhatsNewPageList() {
        return whatsNewPageList;
    }

    public void setWhatsNewPageList(LaunchPage[] whatsNewPageList) {
        this.whatsNewPageList = whatsNewPageList;
    }
}
