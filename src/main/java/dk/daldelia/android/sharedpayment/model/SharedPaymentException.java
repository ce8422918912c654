package dk.daldelia.android.sharedpayment.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body the server sends with a question about a payment, e.g. a possible duplicate.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharedPaymentException {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
