package dk.daldelia.android.fingerprint;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import java.util.HashMap;
import java.util.Map;

public class FingerprintService {

    /**
     * Get Fingerprint login token.
     *
     * @param listener  - the event listener.
     * @param publicKey - the public key.
     * @param algorithm - the algorithm.
     * @param deviceId  - the device ID.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, FingerprintPayload> getFingerprintLoginToken(
            IResponseListener<FingerprintPayload> listener,
            final String publicKey,
            final String algorithm,
            final String deviceId) {
        return new AbstractAsync<Void, FingerprintPayload>(listener) {
            @Override
            protected FingerprintPayload doInBackgroundImp(final Void... params) throws Exception {
                return FingerprintService.getFingerprintLoginToken(publicKey, algorithm, deviceId);
            }
        }.execute();
    }


    /**
     * Get Fingerprint login token (post).
     *
     * @return a fingerprint login token.
     * @throws Exception trouble retrieving the login token.
     */
    private static FingerprintPayload getFingerprintLoginToken(final String publicKey, final String algorithm, final String deviceRegistrationId) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("publicKey", publicKey);
        parameters.put("pkcAlgorithm", algorithm);
        parameters.put("deviceId", deviceRegistrationId);

        return AbstractService.restApiPostJson("devices/biometric", 1, parameters, FingerprintPayload.class, false);
    }



}
