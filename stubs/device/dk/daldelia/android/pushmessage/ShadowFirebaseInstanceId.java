/*
 * Stand-in for the device's Google Play services, which hand Firebase its push token and which Robolectric lacks
 * (there the served firebase-iid fails with MISSING_INSTANCEID_SERVICE): hands over a token, one per app start.
 */
package dk.daldelia.android.pushmessage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(value = FirebaseInstanceId.class, isInAndroidSdk = false)
public class ShadowFirebaseInstanceId {

    private final String token = "push-" + UUID.randomUUID();

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        // Done on return, unlike Firebase, whose task completes asynchronously.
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
