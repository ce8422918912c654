/*
 * Decides whether fingerprint login can be used, runs fingerprint authentication around a keystore
 * cipher, and keeps an encrypted login payload in shared preferences. enableFingerprint and
 * loginFingerprint first check getFingerprintStatus. initiateFingerprint then prepares the
 * keystore for encryption or decryption, wraps its cipher in a CryptoObject and starts
 * FingerprintHandler. The handler's success is mapped back to the FingerprintAuthentication
 * listener by cipher mode. Fingerprint login counts as enabled exactly when a payload string is
 * stored, so setFingerprintPayload and disableFingerprintLogin switch it on and off.
 */
package dk.daldelia.android.fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.R;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;
import dk.daldelia.android.model.login.LoginMethod;
import dk.daldelia.android.model.login.LoginType;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

//the main class to deal with the fingerprint and keystore logic
public class FingerprintKeystoreManager {
    private static final String TAG = FingerprintKeystoreManager.class.getSimpleName();
    private final FingerprintAuthentication mListener;
    private final FingerprintHandler mFingerprintHandler;
    /**
     * Rebuilt from the keystore cipher on each initiateFingerprint and handed to the handler for
     * that attempt.
     */
    private FingerprintManager.CryptoObject mCryptoObject;
    private final KeystoreHandler mKeystoreHandler;

    /**
     * The failure values follow the order of the checks in getFingerprintStatus, which returns the
     * first check that fails, so each value implies every earlier check passed; OK means all
     * checks passed.
     */
    public static enum Status {OK, ANDROID_VERSION, HARDWARE, NO_LOCKSCREEN, NO_FINGERPRINTS, NO_PERMISSION, BANK_ID, LOGGED_IN_WITH_BIOMETRIC}

    public FingerprintKeystoreManager(FingerprintAuthentication listener) {
        mListener = listener;
        mKeystoreHandler = new KeystoreHandler();

        // The handler reports to this adapter, which passes failures, errors and help on unchanged
        // and turns the success cipher mode into the matching listener call.
        mFingerprintHandler = new FingerprintHandler(new FingerprintHandler.FingerprintManagerHandlerListener() {
            @Override
            public void onAuthenticationFailed(String errorMsg) {
                mListener.onAuthenticationFailed(errorMsg);
            }

            @Override
            public void onAuthenticationError(int errMsg, String errorMsg) {
                mListener.onAuthenticationError(errMsg, errorMsg);
            }

            @Override
            public void onAuthenticationHelp(int helpMsg, String helpMsgString) {
                mListener.onAuthenticationHelp(helpMsg, helpMsgString);
            }

            @Override
            public void onAuthenticationSucceeded(int cipherMode) {
                // ENCRYPT_MODE comes from enableFingerprint; any other mode, such as the
                // DECRYPT_MODE from loginFingerprint, is treated as decryption.
                if (cipherMode == Cipher.ENCRYPT_MODE) {
                    mListener.onAuthenticationSucceededAwaitingEncryption();
                } else {
                    mListener.onAuthenticationSucceededAwaitingDecryption();
                }
            }
        });
    }

    public static Status getFingerprintStatus() {
        // Returns before any FingerprintManager call, because that service exists only from API
        // 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Status.ANDROID_VERSION;
        }

        final Context context = MobilebankApplication.getMobilbankApplication().getApplicationContext();
        final FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // A missing system service is reported the same way as absent hardware.
        if (fingerprintManager == null || keyguardManager == null) {
            return Status.HARDWARE;
        } else if (!fingerprintManager.isHardwareDetected()) {
            return Status.HARDWARE;
        } else if (!keyguardManager.isKeyguardSecure()) {
            return Status.NO_LOCKSCREEN;
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            return Status.NO_FINGERPRINTS;
        } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return Status.NO_PERMISSION;
        } else if (AbstractService.getSessionHandler().getLoginType() != null
                && AbstractService.getSessionHandler().getLoginType().equals(LoginType.BANKID_NO)
                && !isFingerprintEnabled()) {
            // Reached only for a BANKID_NO session with no stored payload. The null test keeps
            // equals off a missing login type, and once a payload exists this check passes.
            return Status.BANK_ID;
        } else if (MobilebankApplication.getMobilbankApplication().getCurrentLoginMethod() == LoginMethod.BIOMETRIC
                && !isFingerprintEnabled()) {
            // Same rule for a session whose current login method is BIOMETRIC. Example: a
            // BANKID_NO login with a payload stored passes both checks and returns OK.
            return Status.LOGGED_IN_WITH_BIOMETRIC;
        } else {
            return Status.OK;
        }
    }

    /**
     * Maps a status to its localised explanation; OK has no case, so the initial value is
     * returned.
     */
    public static String getFingerprintStatusText(final Status status) {
        final Context context = MobilebankApplication.getMobilbankApplication().getApplicationContext();
        String resultMessage = "";

        switch (status) {
            case ANDROID_VERSION:
                resultMessage = context.getString(R.string.fingerprint_androidversion_error);
                break;
            case HARDWARE:
                resultMessage = context.getString(R.string.fingerprint_hardware_error);
                break;
            case NO_LOCKSCREEN:
                resultMessage = context.getString(R.string.fingerprint_lockscreen_error);
                break;
            case NO_FINGERPRINTS:
                resultMessage = context.getString(R.string.fingerprint_nofingerprints_error);
                break;
            case NO_PERMISSION:
                resultMessage = context.getString(R.string.fingerprint_nopermission_error);
                break;
            case BANK_ID:
                resultMessage = context.getString(R.string.fingerprint_bankid_error);
                break;
            case LOGGED_IN_WITH_BIOMETRIC:
                resultMessage = context.getString(R.string.fingerprint_loggedInWithBiometric_error);
                break;
            default:
                break;
        }
        return resultMessage;
    }


    /**
     * True only when the first-launch prompt flag is unset, the phone passes the basic capability
     * test, the bank's configuration allows biometric logon and no payload is stored yet.
     */
    public static boolean promptEnableFingerprint() {
        boolean result = false;

        if (!isUserPromptedForEnableFingerprintLoginOnFirstLaunch()
                && isPhoneFingerprintLoginCapable()
                && isFingerprintLoginEnabledByBank()
                && !isFingerprintEnabled()) {
            result = true;
        }

        return result;
    }


    /**
     * Only ANDROID_VERSION and HARDWARE count as incapable; every later status still returns true.
     * Because getFingerprintStatus stops at the first failure, a phone with no lock screen returns
     * true without its enrolled fingerprints being checked.
     */
    private static boolean isPhoneFingerprintLoginCapable() {
        boolean result = true;

        final FingerprintKeystoreManager.Status status = FingerprintKeystoreManager.getFingerprintStatus();

        switch (status) {
            case ANDROID_VERSION:
                result = false;
                break;
            case HARDWARE:
                result = false;
                break;
            case NO_LOCKSCREEN:
                break;
            case NO_FINGERPRINTS:
                break;
            case NO_PERMISSION:
                break;
            case BANK_ID:
                break;
            case LOGGED_IN_WITH_BIOMETRIC:
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * False when the session has no app configuration loaded or the configuration disables
     * biometric logon.
     */
    private static boolean isFingerprintLoginEnabledByBank() {
        boolean result = false;

        // check that bank enables biometric login before enable via prompt
        final AppConfigurationModel config = AbstractService.getSessionHandler().getAppConfiguration();
        if (config != null && config.isEnableBiometricLogon()) {
            result = true;
        }

        return result;
    }

    /**
     * Enabled means a payload string is stored; the fingerprintEnable flag is not consulted.
     */
    public static boolean isFingerprintEnabled() {
        return getFingerprintPayload() != null;
    }


    /**
     * Removing the stored payload alone makes isFingerprintEnabled false.
     */
    public static void disableFingerprintLogin() {
        setFingerprintPayload(null);
    }


    /**
     * Once set, promptEnableFingerprint stays false until
     * removeFlagUserPromptedForEnableFingerprintLoginOnFirstLaunch deletes the key.
     */
    public static void setFlagUserPromptedForEnableFingerprintLoginOnFirstLaunch() {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putBoolean(PreferenceUtils.PreferenceKeys.userPromptedForEnableFingerprintLoginOnFirstLaunch.name(), true);
            }
        });
    }

    /**
     * Deleting the key lets the getter fall back to its default of false.
     */
    public static void removeFlagUserPromptedForEnableFingerprintLoginOnFirstLaunch() {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.remove(PreferenceUtils.PreferenceKeys.userPromptedForEnableFingerprintLoginOnFirstLaunch.name());
            }
        });
    }

    public static boolean isUserPromptedForEnableFingerprintLoginOnFirstLaunch() {
        return PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.userPromptedForEnableFingerprintLoginOnFirstLaunch, false);
    }


    /**
     * A separate preference flag; within this class, only isFlagEnableFingerprintLogin reads it.
     */
    public static void setFlagEnableFingerprintLogin() {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.putBoolean(PreferenceUtils.PreferenceKeys.fingerprintEnable.name(), true);
            }
        });
    }

    public static void removeFlagEnableFingerprintLogin() {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.remove(PreferenceUtils.PreferenceKeys.fingerprintEnable.name());
            }
        });
    }

    public static boolean isFlagEnableFingerprintLogin() {
        return PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.fingerprintEnable, false);
    }


    /**
     * A null payload removes the key instead of storing null, which turns isFingerprintEnabled
     * false.
     */
    public static void setFingerprintPayload(final String payload) {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                if (payload == null) {
                    editor.remove(PreferenceUtils.PreferenceKeys.fingerprintPayload.name());
                } else {
                    editor.putString(PreferenceUtils.PreferenceKeys.fingerprintPayload.name(), payload);
                }
            }
        });
    }

    private static String getFingerprintPayload() {
        return PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.fingerprintPayload, null);
    }


    /**
     * Serialises the payload to JSON and encrypts it with the keystore; decryptPayload expects the
     * stored payload in this encrypted form. If serialisation fails, null is passed on to
     * encryptString.
     */
    public String encryptPayload(final FingerprintPayload fingerprintPayload) {
        if (mKeystoreHandler != null) {
            return mKeystoreHandler.encryptString(getPayloadAsJson(fingerprintPayload));
        } else {
            return null;
        }
    }

    /**
     * Reverses encryptPayload on the stored string. Returns null when nothing is stored, when
     * decryption yields null or when the JSON cannot be parsed.
     */
    public FingerprintPayload decryptPayload() {
        if (mKeystoreHandler != null && getFingerprintPayload() != null) {
            String json = mKeystoreHandler.decryptString(getFingerprintPayload());
            if (json != null) {
                return getPayloadFromJson(json);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    //starts login with fingerprint
    public void loginFingerprint() {
        final Status resultStatus = getFingerprintStatus();

        // A failed check is reported with its text, and nothing is started.
        if (resultStatus != Status.OK) {
            mListener.onFingerprintCapabilityCheckFailed(FingerprintKeystoreManager.getFingerprintStatusText(resultStatus));
            return;
        }

        // With no stored payload there is nothing to decrypt; the method returns with only a debug
        // log and no listener call.
        if (!isFingerprintEnabled()) {
            Log.d(TAG + "loginFingerprint", "Fingerprint login is not enabled");
            return;
        }

        // DECRYPT_MODE makes success arrive as onAuthenticationSucceededAwaitingDecryption.
        initiateFingerprint(Cipher.DECRYPT_MODE);
    }
    //starts enabling fingerprint login
    public void enableFingerprint() {
        final Status resultStatus = getFingerprintStatus();

        if (resultStatus != Status.OK) {
            mListener.onFingerprintCapabilityCheckFailed(FingerprintKeystoreManager.getFingerprintStatusText(resultStatus));
            return;
        }

        // There is no payload check here: enrolment runs in ENCRYPT_MODE whether or not a payload
        // is already stored, and success arrives as onAuthenticationSucceededAwaitingEncryption.
        initiateFingerprint(Cipher.ENCRYPT_MODE);
    }

    //gets public stored key
    public String getPublicKeyAsString() {
        return mKeystoreHandler.getPublicKeyAsString();
    }

    public PublicKey getPublicKey() {
        return mKeystoreHandler.getPublicKey();
    }

    public PrivateKey getPrivateKey() {
        return mKeystoreHandler.getPrivateKey();
    }

    /**
     * Stops the current fingerprint listen; before any start it has no effect.
     */
    public void doCancel() {
        if (mFingerprintHandler != null) {
            mFingerprintHandler.cancel();
        }
    }

    /**
     * Delegates key-pair creation to the keystore handler without starting any fingerprint step.
     */
    public void createKeyPairForSigning() {
        mKeystoreHandler.createNewECKeyPair(true);
    }

    /**
     * The keystore is initialised for the mode before its cipher is wrapped, so the CryptoObject
     * carries the cipher prepared for this attempt. If initialisation fails, the listener gets a
     * process-failed message and no authentication starts.
     */
    private void initiateFingerprint(final int cipherMode) {
        if (mKeystoreHandler.initiateKeystore(cipherMode)) {
            initCryptoObject();
            mFingerprintHandler.startAuth(mCryptoObject, cipherMode);
        } else {
            mListener.onFingerprintProcessFailed(MobilebankApplication.getMobilbankApplication().getApplicationContext().getString(R.string.fingerprint_processfailed_error));
            Log.d(TAG + "initiateFingerprint", "Failed to initiateFingerprint fingerprint startAuth()");
        }
    }


    /**
     * On an exception the error is logged and false is returned, leaving mCryptoObject as it was
     * before the call.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCryptoObject() {
        try {
            mCryptoObject = new FingerprintManager.CryptoObject(mKeystoreHandler.getCipher());
        } catch (Exception e) {
            Log.d(TAG + " initCryptObject", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Jackson serialisation; an IOException is logged and null is returned.
     */
    private String getPayloadAsJson(final FingerprintPayload fingerprintPayload) {
        String json = null;

        try {
            json = ObjectMapperUtils.getObjectMapper().writeValueAsString(fingerprintPayload);
        } catch (IOException e) {
            Log.d(TAG + " getPayloadAsJson", e.toString());
        }

        return json;
    }

    /**
     * Jackson parse into FingerprintPayload; malformed JSON is logged and gives null.
     */
    private FingerprintPayload getPayloadFromJson(final String fingerprintPayloadString) {
        FingerprintPayload payload = null;
        try {
            payload = ObjectMapperUtils.getObjectMapper().readValue(fingerprintPayloadString, FingerprintPayload.class);
        } catch (IOException e) {
            Log.d(TAG + " getPayloadFromJson", e.toString());
        }
        return payload;
    }
}
