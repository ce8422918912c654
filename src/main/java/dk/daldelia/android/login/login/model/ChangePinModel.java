/*
 * Carries the old and new PIN codes for a PIN change as a REST model. Both are plain strings and
 * stay null until set.
 */
package dk.daldelia.android.login.login.model;

import dk.daldelia.android.model.RestApiModel;

public class ChangePinModel implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String newPinCode;
    private String oldPinCode;

    public String getNewPinCode() {
        return newPinCode;
    }

    public void setNewPinCode(String newPinCode) {
        this.newPinCode = newPinCode;
    }

    public String getOldPinCode() {
        return oldPinCode;
    }

    public void setOldPinCode(String oldPinCode) {
        this.oldPinCode = oldPinCode;
    }
}
