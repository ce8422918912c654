/*
 * Carries a signing type and its default signing text as a plain pair with getters and setters.
 * Both fields start null and are package-private, so code in the same package can also set them
 * directly.
 */
package dk.daldelia.android.model.signing;

import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.model.enumeration.SigningType;

public class SigningDetail implements RestApiModel {

    SigningType signingType; // Enum
    String defaultSigningText;

    public SigningType getSigningType() {
        return signingType;
    }

    public void setSigningType(SigningType signingType) {
        this.signingType = signingType;
    }

    public String getDefaultSigningText() {
        return defaultSigningText;
    }

    public void setDefaultSigningText(String defaultSigningText) {
        this.defaultSigningText = defaultSigningText;
    }
}
