/*
 * REST model carrying only a new PIN code, with no old code to check against.
 */
package dk.daldelia.android.login.login.model;

import dk.daldelia.android.model.RestApiModel;

public class SetPinModel implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; no format or length is enforced here.
     */
    private String newPinCode;

    public String getNewPinCode() {
        return newPinCode;
    }

    public void setNewPinCode(String newPinCode) {
        this.newPinCode = newPinCode;
    }

}
