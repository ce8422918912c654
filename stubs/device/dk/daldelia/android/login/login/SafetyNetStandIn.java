/*
 * Stand-in for Google Play services' SafetyNet on the device, which Robolectric lacks: Play services are there, and
 * the attestation approves the device, answering a JWS whose payload carries the nonce.
 */
package dk.daldelia.android.login.login;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;

public final class SafetyNetStandIn {

    private SafetyNetStandIn() {
    }

    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(final Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(value = SafetyNetClient.class, isInAndroidSdk = false)
    public static class Client {
        @Implementation
        protected Task<SafetyNetApi.AttestationResponse> attest(final byte[] nonce, final String apiKey) {
            // The apiKey is ignored, and the JWS has alg none and an empty signature, whereas the
            // real service signs its attestation; the payload carries only the nonce and the two
            // verdicts.
            final SafetyNetApi.AttestationResponse response = new SafetyNetApi.AttestationResponse();
            ((Response) Shadow.extract(response)).jws = part("{\"alg\":\"none\"}") + "." + part("{\"nonce\":\""
                    + Base64.encodeToString(nonce, Base64.NO_WRAP) + "\",\"ctsProfileMatch\":true,\"basicIntegrity\":true}") + ".";
            return Tasks.forResult(response);
        }

        private static String part(final String json) {
            return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
    }

    @Implements(value = SafetyNetApi.AttestationResponse.class, isInAndroidSdk = false)
    public static class Response {
        String jws;

        @Implementation
        protected String getJwsResult() {
            return jws;
        }
    }
}
