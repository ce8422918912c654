/*
 * Holds a username and a PIN code, both set once in the constructor and exposed only through
 * getters; neither value is checked, so nulls pass through as given.
 */
package dk.daldelia.android.login.login.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Request body of the PIN log-on.
 */
public class LogonPinParameters implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String username;
    private String pincode;

    public LogonPinParameters(final String username, final String pincode) {
        this.username = username;
        this.pincode = pincode;
    }

    public String getUsername() {
        return username;
    }

    public String getPincode() {
        return pincode;
    }

}
