/*
 * Runs a device attestation flow. It fetches a server nonce using the app's package name and the
 * SHA-256 digests of its signing certificates, then passes that nonce to SafetyNet's attest call.
 * Results go to the Callback held by the AbstractWorker base. A running flag is set before the
 * nonce request and blocks overlapping starts. It is cleared in the nonce listener's done(), not
 * after attestation completes.
 */
package dk.daldelia.android.login.login;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.Nonce;
import dk.daldelia.android.login.login.model.NonceRequest;
import dk.daldelia.android.login.login.service.LoginService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EnableAppWorker extends AbstractWorker<EnableAppWorker.Callback> {
    private static final String TAG = "EnableAppWorker";

    public interface Callback {

        void onWorkerReady();

        void onAttestationSuccess(String result);

        /**
         * errorCode is 1 when the nonce request fails, 2 when the attest call cannot be built, and
         * 3 when SafetyNet reports a failure.
         */
        void onAttestationFailed(int errorCode);
    }

    public static EnableAppWorker newInstance() {
        return new EnableAppWorker();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Signals the host once the activity exists, which matters because requestAttestation
        // needs getActivity() for the SafetyNet client and listeners.
        if (hasCallback()) getCallback().onWorkerReady();
    }

    public void getNonceAndRequestAttestation() {
        // A second call while a request is in flight returns silently, with no callback.
        if (isRunning()) {
            return;
        }
        running();

        LoginService.requestNonce(new AbstractResponseListener<Nonce>(this) {
                                      @Override
                                      public void success(final Nonce result) {
                                          requestAttestation(result.getNonce());
                                      }

                                      @Override
                                      public void error(final NetworkError networkError, final Nonce result) {
                                          if (hasCallback()) getCallback().onAttestationFailed(1);
                                      }

                                      @Override
                                      public void done() {
                                          super.done();
                                          // Clearing the flag here lets a later call start a new
                                          // nonce request.
                                          stopped();
                                      }
                                  },
                new NonceRequest(getContext().getPackageName(), getApkCertificateDigests()));
    }

    /**
     * The listeners are registered with the activity, so Play Services ties them to that
     * activity's lifecycle.
     */
    private OnSuccessListener<SafetyNetApi.AttestationResponse> mSuccessListener = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse response) {
            // The advice is saved before the callback, so it is already in preferences when the
            // callback runs.
            saveSafetyNetAdviceIfPresent(response.getJwsResult());

            if (hasCallback()) getCallback().onAttestationSuccess(response.getJwsResult());
        }
    };

    private OnFailureListener mFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            if (hasCallback()) {
                Callback callback = getCallback();
                callback.onAttestationFailed(3);
            }
        }
    };

    /**
     * Request an attestation from SafetyNet Attestation API
     *
     * @param nonce to be incorporated into the JWS response
     */
    private void requestAttestation(String nonce) {
        try {
            // Any exception raised while building or starting the request is caught below,
            // including a null nonce or an unsupported charset.
            byte[] nonceBytes = nonce.getBytes("UTF-8");
            SafetyNet.getClient(getActivity()).attest(nonceBytes, getResources().getString(R.string.device_verification_api_key))
                    .addOnSuccessListener(getActivity(), mSuccessListener)
                    .addOnFailureListener(getActivity(), mFailureListener);
        } catch (Exception e) {
            // Code 2 covers only failures thrown while issuing the call; asynchronous SafetyNet
            // failures arrive in mFailureListener as code 3.
            if (hasCallback()) getCallback().onAttestationFailed(2);
        }
    }

    private List<String> getApkCertificateDigests() {
        List<String> certDigests = new ArrayList<>();
        PackageManager packageManager = getContext().getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(getContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return certDigests;
        }
        // Each signature yields one entry. A signature whose digest cannot be computed is logged
        // and skipped, so the list can be shorter than the signature array.
        for (Signature signature : packageInfo.signatures) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(signature.toByteArray());
                // NO_WRAP keeps the text on one line; a 32-byte SHA-256 digest becomes 44 Base64
                // characters.
                certDigests.add(Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP));
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }
        return certDigests;
    }

    /**
     * Parses the JWS safetynet response and saves the "advice" in the preferences
     *
     * @param result the JWS result, may be null
     */
    private void saveSafetyNetAdviceIfPresent(String result) {
        if(result != null) {
            // The dot is escaped because split takes a regex. A JWS has header, payload and
            // signature parts, and any other part count is ignored.
            final String[] jwtParts = result.split("\\.");
            if (jwtParts.length == 3) {
                // The payload is decoded with the URL_SAFE flag, as JWS uses base64url encoding.
                String decodedPayload = new String(Base64.decode(jwtParts[1], Base64.URL_SAFE));
                try {
                    // getString throws when "advice" is absent, so the catch leaves the stored
                    // status unchanged.
                    final String advice = new JSONObject(decodedPayload).getString("advice");
                    PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                        @Override
                        public void edit(SharedPreferences.Editor editor) {
                            editor.putString(PreferenceUtils.PreferenceKeys.enableAppStatus.name(), advice);
                        }
                    });
                } catch (JSONException e) {
                }
            }
        }
    }
}
