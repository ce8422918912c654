/*
 * Wraps the Android key store for fingerprint use: an AES/CBC/PKCS7 secret key that requires user
 * authentication encrypts and decrypts strings, and a separate signing key pair (RSA or EC) is
 * kept under its own alias. initiateKeystore must run first. It clears the fields, loads the key
 * store, ensures the AES key exists, builds the cipher and initialises it. On encrypt it saves the
 * cipher's IV to preferences, and on decrypt it reads that IV back. encryptString, decryptString,
 * the key getters and both key-pair creators all use the cipher or store set up there. Failures
 * are logged and reported as false or null instead of being thrown.
 */
package dk.daldelia.android.fingerprint;

import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

class KeystoreHandler {
    private static final String TAG = KeystoreHandler.class.getSimpleName();
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ENCRYPT_DECRYPT = "sdc_fingerprint_encrypt_decrypt";
    private static final String KEY_SIGNING = "sdc_fingerprint_signing";
    private static final String ENCODING = "UTF-8";
    private static final int KEY_EXPIRY_YEARS = 5;

    private Cipher mCipher;
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private KeyPairGenerator mKeyPairGenerator;

    /**
     * Runs the cipher prepared by initiateKeystore(Cipher.ENCRYPT_MODE) over the UTF-8 bytes and
     * returns Base64 without line breaks; any failure yields null.
     */
    String encryptString(final String initialString) {
        String encryptedString;
        try {
            byte[] encryptedBytes = mCipher.doFinal(initialString.getBytes(ENCODING));
            encryptedString = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);

        } catch (Exception e) {
            encryptedString = null;
            Log.d(TAG + " encryptString", e.toString());
        }
        return encryptedString;
    }

    /**
     * Reverses encryptString: it Base64-decodes with the same NO_WRAP flag and then decrypts with
     * a cipher set up in decrypt mode, which uses the IV saved when encryption was prepared; any
     * failure yields null.
     */
    String decryptString(final String encryptedString) {
        String decryptedString;
        try {
            byte[] encryptedBytes = Base64.decode(encryptedString, Base64.NO_WRAP);
            decryptedString = new String(mCipher.doFinal(encryptedBytes), ENCODING);
        } catch (Exception e) {
            decryptedString = null;
            Log.d(TAG + " decryptString", e.toString());
        }
        return decryptedString;
    }

    /**
     * Steps run in order and stop at the first false. Encrypt mode forces a fresh AES key, so text
     * encrypted under the previous key can no longer be decrypted. Decrypt mode keeps the existing
     * key.
     */
    boolean initiateKeystore(int cipherMode) {
        init();
        if (!getKeyStore())
            return false;
        if (!createNewKey(cipherMode == Cipher.ENCRYPT_MODE))
            return false;
        if (!createCipher())
            return false;
        return initCipher(cipherMode);
    }

    /**
     * Null until initiateKeystore has reached createCipher successfully.
     */
    Cipher getCipher() {
        return mCipher;
    }

    /**
     * Only KeyStoreException is caught here, so a missing signing entry (null certificate)
     * surfaces as a NullPointerException to the caller, whereas getPublicKeyAsString returns null
     * in that case.
     */
    PublicKey getPublicKey() {
        PublicKey publicKey = null;
        try {
            publicKey = mKeyStore.getCertificate(KEY_SIGNING).getPublicKey();

        } catch (KeyStoreException e) {
            Log.d(TAG + " getPublicKey", e.toString());

        }
        return publicKey;
    }

    /**
     * Returns the key's encoded form as Base64 without line breaks, or null if the store fails or
     * there is no signing entry.
     */
    String getPublicKeyAsString() {
        String publicKey;
        try {
            publicKey = Base64.encodeToString(mKeyStore.getCertificate(KEY_SIGNING).getPublicKey().getEncoded(), Base64.NO_WRAP);


        } catch (KeyStoreException | NullPointerException e) {
            publicKey = null;
            Log.d(TAG + " getPublicKeyAsString", e.toString());

        }
        return publicKey;
    }

    /**
     * Android key store entries take no password, hence null; a missing alias also gives null.
     */
    PrivateKey getPrivateKey() {
        PrivateKey privateKey = null;

        try {
            privateKey = (PrivateKey) mKeyStore.getKey(KEY_SIGNING, null);

        } catch (Exception e) {
            Log.d(TAG + " getPrivateKey", e.toString());
        }
        return privateKey;
    }


    /**
     * The Android key store must be loaded, with a null parameter, before any alias can be queried
     * or read.
     */
    private boolean getKeyStore() {
        try {
            mKeyStore = KeyStore.getInstance(KEYSTORE);
            mKeyStore.load(null);

        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Log.d(TAG + " getKeyStore", e.toString());
            return false;
        }
        return true;
    }

    /**
     * With forceCreate, any existing key is deleted so that a new one is generated; otherwise a
     * key already under the alias is reused. The key can only be used after the user
     * authenticates.
     */
    private boolean createNewKey(boolean forceCreate) {
        try {

            if (forceCreate) {
                mKeyStore.deleteEntry(KEY_ENCRYPT_DECRYPT);
            }
            if (!mKeyStore.containsAlias(KEY_ENCRYPT_DECRYPT)) {
                mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);

                mKeyGenerator.init(
                        new KeyGenParameterSpec.Builder(KEY_ENCRYPT_DECRYPT,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                .setUserAuthenticationRequired(true)
                                .build());
                mKeyGenerator.generateKey();
            }
        } catch (Exception e) {
            Log.d(TAG + " createNewKey", e.toString());

            return false;

        }
        return true;
    }


    /**
     * The transformation must match the key's CBC block mode and PKCS7 padding, or initCipher
     * fails.
     */
    private boolean createCipher() {
        try {
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.d(TAG + " createCipher", e.toString());
            return false;
        }
        return true;
    }

    private boolean initCipher(int mode) {
        try {
            mKeyStore.load(null);
            SecretKey secretKey = (SecretKey) mKeyStore
                    .getKey(KEY_ENCRYPT_DECRYPT, null);
            // In encrypt mode the cipher picks its own IV. A later encrypt setup overwrites the
            // saved IV, so only the latest ciphertext stays decryptable.
            if (mode == Cipher.ENCRYPT_MODE) {
                mCipher.init(mode, secretKey);
                // Store the generated IV so the value can be decrypted later
                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                    @Override
                    public void edit(SharedPreferences.Editor editor) {
                        editor.putString(PreferenceUtils.PreferenceKeys.fingerprintCryptoIv.name(),
                                Base64.encodeToString(mCipher.getIV(), Base64.NO_WRAP));
                    }
                });
            } else {
                // Decryption needs exactly the IV stored by the most recent encrypt setup.
                byte[] iv = Base64.decode(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.fingerprintCryptoIv, ""), Base64.NO_WRAP);
                IvParameterSpec ivParam = new IvParameterSpec(iv);
                mCipher.init(mode, secretKey, ivParam);
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            if (mode == Cipher.ENCRYPT_MODE) {
                createNewKey(true);
            }
            Log.d(TAG + " initCipher", e.toString());
            return false;

        } catch (Exception e) {
            Log.d(TAG + " initCipher", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Shares the KEY_SIGNING alias with createNewECKeyPair, so without forceCreate whichever pair
     * already exists is kept. mKeyStore must already be loaded; if it is null, the exception is
     * caught and false is returned.
     */
    boolean createNewRSAKeyPair(final boolean forceCreate) {
        try {
            if (forceCreate) {
                mKeyStore.deleteEntry(KEY_SIGNING);
            }
            if (!mKeyStore.containsAlias(KEY_SIGNING)) {
                Calendar start = Calendar.getInstance();
                Date startDate = start.getTime();

                // startDate is captured before the calendar moves, so a key created now is valid
                // from now until KEY_EXPIRY_YEARS (5) years later.
                start.add(Calendar.YEAR, KEY_EXPIRY_YEARS);
                Date endDate = start.getTime();

                mKeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE);
                mKeyPairGenerator.initialize(new KeyPairGeneratorSpec.Builder(MobilebankApplication.getMobilbankApplication().getApplicationContext())
                        .setAlias(KEY_SIGNING)
                        .setSubject(new X500Principal("CN=" + KEY_SIGNING))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(startDate)
                        .setEndDate(endDate)
                        .build());
                mKeyPairGenerator.generateKeyPair();
            }
        } catch (Exception e) {
            Log.d(TAG + " createNewRSAKeyPair", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Creates an EC signing pair that allows SHA-256 or SHA-512 digests, needs no user
     * authentication, and has the same five-year validity as the RSA variant.
     */
    boolean createNewECKeyPair(final boolean forceCreate) {
        try {
            if (forceCreate) {
                mKeyStore.deleteEntry(KEY_SIGNING);
            }
            if (!mKeyStore.containsAlias(KEY_SIGNING)) {
                Calendar calStart = Calendar.getInstance();
                Date startDate = calStart.getTime();

                calStart.add(Calendar.YEAR, KEY_EXPIRY_YEARS);
                Date endDate = calStart.getTime();

                mKeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
                mKeyPairGenerator.initialize(new KeyGenParameterSpec.Builder(KEY_SIGNING, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256,
                                KeyProperties.DIGEST_SHA512)
                        .setUserAuthenticationRequired(false)
                        .setKeyValidityStart(startDate)
                        .setKeyValidityEnd(endDate)
                        .build());
                mKeyPairGenerator.generateKeyPair();
            }
        } catch (Exception e) {
            Log.d(TAG + " createNewECKeyPair", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Clears all state first so that a failed setup cannot leave a cipher or store from an earlier
     * call in place.
     */
    private void init() {
        mCipher = null;
        mKeyStore = null;
        mKeyGenerator = null;
        mKeyPairGenerator = null;
    }
}
