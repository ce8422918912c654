package dk.daldelia.android.messagethread.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Answer of the attachment url call: where the attachment can be downloaded.
 */
public class FileResource implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
