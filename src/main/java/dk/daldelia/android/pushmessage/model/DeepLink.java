/*
 * Holds the deep-link data of a push notification: event type, account id, payment id, redirect
 * URL and ssn, plus the screen it resolves to. It can be parsed from JSON with the shared Jackson
 * mapper and turned back into JSON by toString. Being Serializable, it can ride on an Intent as an
 * extra under the key from getTag().
 */
package dk.daldelia.android.pushmessage.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.IOException;
import java.io.Serializable;

/**
 * Unknown keys in the incoming JSON are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeepLink implements Serializable {
    private static final String TAG = DeepLink.class.getSimpleName();
	private static final long serialVersionUID = 1L;
    private String eventType;
    private String accountId;
    private String paymentId;
    private String redirectUrl;
    private String ssn;

    /**
     * The message service's handlers set this once the event type has been matched to a target
     * screen.
     */
    private DeepLinkActivity activity;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPaymentId() {
        return this.paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getSsn() {
        return this.ssn;
    }

    public void setSsn(String ssn) {
        this.ssn = ssn;
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public DeepLinkActivity getDeepLinkActivity() {
        return this.activity;
    }

    public void setDeepLinkActivity(DeepLinkActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns the simple class name, which is used as the Intent extra key for a deep link.
     */
    public static String getTag() {
        return DeepLink.TAG;
    }

    /**
     * Returns null both for null input and when Jackson cannot read the string, so callers must
     * check for null.
     */
    public static DeepLink getObjectFromJsonString(final String jsonString) {
        if(jsonString != null) {
            ObjectMapper objectMapper = ObjectMapperUtils.getObjectMapper();
            try {
                return objectMapper.readValue(jsonString, DeepLink.class);
            } catch (IOException ex) {
                Log.d(TAG, ex.toString());
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Uses a new plain ObjectMapper rather than the shared one from ObjectMapperUtils. Returns
        // null if writing fails, so toString can yield null.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String deeplinkJsonString = objectMapper.writeValueAsString(this);
            return deeplinkJsonString;
        } catch (IOException ex) {
            Log.d(TAG, ex.toString());
            return null;
        }
    }

    public enum DeepLinkActivity {
        ACCOUNT_MOVEMENT, PSD2_SIGNING, PSD2_USER_AUTHENTICATION
    }
}
