/*
 * Stand-in for the device's Google Play services, which hand Firebase its push token and which Robolectric lacks
 * (there the served firebase-iid fails with MISSING_INSTANCEID_SERVICE): hands over a token, one per app start, or
 * fails as without a network when a test says so.
 */
package dk.daldelia.android.pushmessage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.UUID;

@Implements(value = FirebaseInstanceId.class, isInAndroidSdk = false)
public class ShadowFirebaseInstanceId {

    /** Set by a test: Play services can't be reached, so the token lookup fails. */
    public static boolean unreachable;

    private final String token = "push-" + UUID.randomUUID();

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        if (unreachable) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return token.substring(5, 16);
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
