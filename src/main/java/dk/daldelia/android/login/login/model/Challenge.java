package dk.daldelia.android.login.login.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Log-on challenge from the server, kept by the application for signing later requests.
 */
public class Challenge implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setValue is called, and nothing here checks the value.
     */
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

}
