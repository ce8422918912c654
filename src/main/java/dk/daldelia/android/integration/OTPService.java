/*
 * Signing calls: request a one-time code, then sign by OTP, one of three BankID endpoints, or a
 * fingerprint-signed token. Each public method runs a blocking static method inside an
 * AbstractAsync task. Every signing method posts to its endpoint and, only if the post returns
 * without an exception, notifies every registered OnSuccessfulOTPListener with the given domain
 * state before returning. requestOTP sends no notification.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;
import dk.daldelia.android.model.signing.OtpSigning;
import dk.daldelia.android.model.signing.SigningBase;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class OTPService {

    /**
     * Callback for successful signings; listeners are added and removed through the two static
     * methods below.
     */
    public static interface OnSuccessfulOTPListener {
        void successfulOTP(OtpListenerNotificationDomainState otpListenerNotificationDomainState);
    }

    public static void registerSuccessfulOTPListener(OnSuccessfulOTPListener listener) {
        GenericListener.registerListener(listener, OnSuccessfulOTPListener.class);
    }

    public static void unregisterSuccessfulOTPListener(OnSuccessfulOTPListener listener) {
        GenericListener.unregisterListener(listener, OnSuccessfulOTPListener.class);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> requestOTP(IResponseListener<StatusMessage> listener, final SigningBase signingBase) {
        AbstractAsync<Void, StatusMessage> task = new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return requestOTP(signingBase);
            }
        };
        return task.execute();
    }

    /**
     * Asks the server to send a one-time code for the given signing; listeners are not notified
     * because nothing has been signed yet.
     */
    static StatusMessage requestOTP(final SigningBase signingBase) throws Exception {
        return AbstractService.restApiPostJson("signing/sendotp", 1, signingBase, StatusMessage.class, false);
    }


    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> getOTPRespone(IResponseListener<StatusMessage> listener, final OtpSigning otpSigning, final OtpListenerNotificationDomainState otpListenerDomain) {
        AbstractAsync<Void, StatusMessage> task = new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return getOTPRespone(otpSigning, otpListenerDomain);
            }
        };
        return task.execute();
    }

    /**
     * If the post throws, the exception reaches the task and no listener is called. Listeners run
     * on the same thread as the post, before the response is returned.
     */
    static StatusMessage getOTPRespone(final OtpSigning otpSigning, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) throws Exception {
        StatusMessage otpResponse = AbstractService.restApiPostJson("signing/signotp", 1, otpSigning, StatusMessage.class, true);
        GenericListener.notify(new GenericListener.Visitor<OnSuccessfulOTPListener>() {
            @Override
            public void visit(OnSuccessfulOTPListener listener) {
                listener.successfulOTP(otpListenerNotificationDomainState);
            }
        }, OnSuccessfulOTPListener.class);
        return otpResponse;
    }

    public static AbstractAsync.AsyncTaskWrapper<String, StatusMessage> bankIdCollect(IResponseListener<StatusMessage> listener, final SigningBase signingbase, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        AbstractAsync<String, StatusMessage> task = new AbstractAsync<String, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(String... params) throws Exception {
                return bankIdCollect(signingbase, otpListenerNotificationDomainState);
            }
        };
        return task.execute();
    }

    /**
     * Posts to signing/signbankid and notifies listeners after the post succeeds.
     */
    static StatusMessage bankIdCollect(SigningBase signingbase, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) throws Exception {
        StatusMessage response = AbstractService.restApiPostJson("signing/signbankid", 1, signingbase, StatusMessage.class, true);
        GenericListener.notify(new GenericListener.Visitor<OnSuccessfulOTPListener>() {
            @Override
            public void visit(OnSuccessfulOTPListener listener) {
                listener.successfulOTP(otpListenerNotificationDomainState);
            }
        }, OnSuccessfulOTPListener.class);
        return response;
    }

    public static AbstractAsync.AsyncTaskWrapper<String, StatusMessage> bankIdMobileCollect(IResponseListener<StatusMessage> listener, final SigningBase signingbase, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        AbstractAsync<String, StatusMessage> task = new AbstractAsync<String, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(String... params) throws Exception {
                return bankIdMobileCollect(signingbase, otpListenerNotificationDomainState);
            }
        };
        return task.execute();
    }

    /**
     * Posts to signing/signbankidno and notifies listeners after the post succeeds.
     */
    static StatusMessage bankIdMobileCollect(final SigningBase signingBase, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) throws Exception {
        StatusMessage response = AbstractService.restApiPostJson("signing/signbankidno", 1, signingBase, StatusMessage.class, true);
        GenericListener.notify(new GenericListener.Visitor<OnSuccessfulOTPListener>() {
            @Override
            public void visit(OnSuccessfulOTPListener listener) {
                listener.successfulOTP(otpListenerNotificationDomainState);
            }
        }, OnSuccessfulOTPListener.class);
        return response;
    }

    public static AbstractAsync.AsyncTaskWrapper<String, StatusMessage> bankId2Collect(IResponseListener<StatusMessage> listener, final SigningBase signingbase, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        AbstractAsync<String, StatusMessage> task = new AbstractAsync<String, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(String... params) throws Exception {
                return bankId2Collect(signingbase, otpListenerNotificationDomainState);
            }
        };
        return task.execute();
    }

    /**
     * Posts to signing/signbankidjsno, passing false as the last argument where the other two
     * BankID calls pass true, then notifies listeners.
     */
    static StatusMessage bankId2Collect(final SigningBase signingBase, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) throws Exception {
        StatusMessage response = AbstractService.restApiPostJson("signing/signbankidjsno", 1, signingBase, StatusMessage.class, false);
        GenericListener.notify(new GenericListener.Visitor<OnSuccessfulOTPListener>() {
            @Override
            public void visit(OnSuccessfulOTPListener listener) {
                listener.successfulOTP(otpListenerNotificationDomainState);
            }
        }, OnSuccessfulOTPListener.class);
        return response;
    }

    /**
     * Captures the payload, device id, signing, key and state for the background task, which
     * passes them to the private overload.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> signWithFingerprint(final IResponseListener<StatusMessage> listener, final FingerprintPayload fingerprintPayload,
                                                                            final String deviceId, final SigningBase signingbase, final PrivateKey privateKey,
                                                                            final OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        AbstractAsync<Void, StatusMessage> task = new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return signWithFingerprint(fingerprintPayload, deviceId, signingbase, privateKey, otpListenerNotificationDomainState);
            }
        };
        return task.execute();
    }

    /**
     * Builds six claims: three from the fingerprint payload, the device id, the challenge the
     * application holds at the moment of the call, and the signing's transaction id.
     */
    private static StatusMessage signWithFingerprint(final FingerprintPayload fingerprintPayload, final String deviceId,
                                                     final SigningBase signingbase, final PrivateKey privateKey, final OtpListenerNotificationDomainState otpListenerNotificationDomainState) throws Exception {
        Map<String, Object> claims = new HashMap<String, Object>();
        claims.put("ldb_id", fingerprintPayload.getLdbId());
        claims.put("user_id", fingerprintPayload.getUserId());
        claims.put("sha_token", fingerprintPayload.getShaToken());
        claims.put("device_id", deviceId);
        claims.put("challenge", MobilebankApplication.getMobilbankApplication().getChallenge());
        claims.put("trans_id", signingbase.getTransId());

        // Signs the claims with the caller's private key; HashMap order does not matter because
        // the claims are named.
        String jwt = AbstractService.getSignedJsonWebToken(claims, privateKey);

        // The signed token travels only in this header, and the post body is null.
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
        headers.add("X-SDC-BIOMETRIC-AUTH-TOKEN", jwt);

        StatusMessage response = AbstractService.restApiPostJson("signing/biometric", 1, null, headers, StatusMessage.class, false);
        // Notifies listeners with the domain state after a successful biometric post, as the other
        // signing methods do.
        GenericListener.notify(new GenericListener.Visitor<OnSuccessfulOTPListener>() {
            @Override
            public void visit(OnSuccessfulOTPListener listener) {
                listener.successfulOTP(otpListenerNotificationDomainState);
            }
        }, OnSuccessfulOTPListener.class);
        return response;

    }
}
