package dk.daldelia.android.enableapp;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;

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
import javax.security.auth.x500.X500Principal;

/**
 * Wraps the Android KeyStore for per-alias key pairs; failures are logged and turned into null,
 * false or a marker value instead of being thrown.
 */
public class KeystoreHandler {

    private static final String TAG = "KeystoreHandler";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String CIPHER_PROVIDER = "AndroidKeyStoreBCWorkaround";
    private static final int KEY_EXPIRY_YEARS = 5;


    private KeyStore mKeyStore;
    private KeyPairGenerator mKeyPairGenerator;

    /**
     * Constructor
     */

    public KeystoreHandler() {
        init();
        // If loading fails, mKeyStore may stay null or unloaded, and later calls can fail with
        // exceptions that are not caught.
        loadKeyStore();
    }

    /**
     * Initialize mKeystore and mKeyPairGenerator to null
     */
    private void init() {
        mKeyStore = null;
        mKeyPairGenerator = null;
    }

    public void deleteKeyStoreEntry(final String alias) {
        try {
            mKeyStore.deleteEntry(alias);
        } catch (KeyStoreException kse) {
            Log.d(TAG + " resetKeyStore", kse.toString());
        }
    }

    /**
     * Load the keystore
     *
     * @return - True if successful, false if not
     */
    private boolean loadKeyStore() {
        boolean result = false;

        try {

            mKeyStore = KeyStore.getInstance(KEYSTORE);

            // The Android KeyStore takes no input stream or password, so null is passed.
            mKeyStore.load(null);

            result = true;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Log.d(TAG + " getKeyStore", e.toString());
            result = false;
        }

        return result;
    }

    /**
     * Encrypts the string using the public certificate in the keystore
     *
     * @param aStringToEncrypt - The string to encrypt
     * @param alias - The keystore entry to use for public key
     *
     * @return - The encrypted string, if unsuccessful returns null
     */
    public String encryptString(final String aStringToEncrypt, final String alias) {

        byte[] resultBytes = null;

        try {
            Cipher newAsymPHC_Cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, CIPHER_PROVIDER);

            newAsymPHC_Cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(alias));

            // getBytes() uses the platform default charset, and decryptString must decode with the
            // same charset.
            resultBytes = newAsymPHC_Cipher.doFinal(aStringToEncrypt.getBytes());

        } catch (Exception e) {

            e.printStackTrace();
            Log.d(TAG + " encryptString", e.toString());

        }

        // If we failed to encrypt, return null, otherwise return a converted byte array
        return resultBytes == null ? null : Base64.encodeToString(resultBytes, Base64.DEFAULT);
    }


    /**
     * Decrypts a given encrypted string using a private key from a given key alias
     *
     * @param aStringToDecrypt - A Base64 string to decrypt
     *
     * @return A decrypted string
     */
    public String decryptString(final String aStringToDecrypt, final String alias) {

        byte[] resultBytes = null;

        try {

            Cipher newAsymPHC_Cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, CIPHER_PROVIDER);

            newAsymPHC_Cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(alias));

            // A string that is not valid Base64 throws here and ends in the "INVALID" result.
            resultBytes = newAsymPHC_Cipher.doFinal(Base64.decode(aStringToDecrypt, Base64.DEFAULT));

        } catch (Exception e) {

            e.printStackTrace();
            Log.d(TAG + " decryptString", e.toString());

            // On failure, return a marker string
            return "INVALID";
        }

        // Return new String  with decrypted bytes
        return new String(resultBytes);
    }

    /**
     * Gets the public encryption key of a given like name from the keystore
     *
     * @return - A public key or null
     */
    public PublicKey getPublicKey(final String alias) {

        PublicKey result = null;

        try {
            // A missing alias gives a null certificate, and the NullPointerException from it is
            // caught below so the result is null.
            result = mKeyStore.getCertificate(alias).getPublicKey();

        } catch (KeyStoreException e) {
            Log.d(TAG + " getPublicKey", e.toString());
        } catch (NullPointerException npe) {
            Log.d(TAG + " getPublicKey", npe.toString());
        }

        return result;
    }

    /**
     * Gets the public key certificate as a string for a given KeyStore alias
     *
     * @return - String representation og the public key for a given KeyStore alias
     */
    public String getPublicKeyAsString(final String alias) {

        String result = null;

        try {

            // NO_WRAP yields a single-line string with no line breaks.
            result = Base64.encodeToString(mKeyStore.getCertificate(alias).getPublicKey().getEncoded(), Base64.NO_WRAP);

        } catch (KeyStoreException kse) {
            Log.d(TAG + " getPublicKeyAsString", kse.toString());
        } catch (NullPointerException npe) {
            Log.d(TAG + " getPublicKeyAsString", npe.toString());
        }

        return result;

    }

    public PrivateKey getPrivateKey(final String alias) {
        PrivateKey result = null;

        try {

            // Android KeyStore keys need no password; a non-private entry makes the cast fail, and
            // the exception is caught so the result is null.
            result = (PrivateKey) mKeyStore.getKey(alias, null);

        } catch (Exception e) {
            Log.d(TAG + " getPrivateKey", e.toString());
        }

        return result;
    }


    /**
     * Creates a new key of a given key alias.
     * These keys will automatically expire in KEY_EXPIRY_YEARS years
     *
     * @param aKeyAlias - Key alias
     *
     * @return boolean - True is successful
     */

    public boolean createNewRSAKeyPair(final String aKeyAlias, final boolean recreate) {
        boolean result = false;

        try {
            // Delete key if recreate key is true
            if (recreate) {
                mKeyStore.deleteEntry(aKeyAlias);
            }

            // When recreate is false and the alias already exists, the key is kept and the result
            // is still true.
            if (!mKeyStore.containsAlias(aKeyAlias)) {

                // Create a start and end date to specify the key expiry date
                Calendar start = Calendar.getInstance();
                Date startDate = start.getTime();
                // For example, a key made now is valid for KEY_EXPIRY_YEARS, so 5, years from now.
                start.add(Calendar.YEAR, KEY_EXPIRY_YEARS);
                Date endDate = start.getTime();

                mKeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE);

                mKeyPairGenerator.initialize(new KeyPairGeneratorSpec.Builder(
                        MobilebankApplication.getMobilbankApplication().getApplicationContext())
                        .setAlias(aKeyAlias)
                        .setSubject(new X500Principal("CN=" + aKeyAlias))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(startDate)
                        .setEndDate(endDate)
                        .build());

                mKeyPairGenerator.generateKeyPair();
            }

            result = true;

        } catch (Exception e) {

            Log.d(TAG + " createNewRSAKey", e.toString());

            result = false;
        }

        return result;
    }

    /**
     * Creates a Elliptic Curve key of a given key alias.
     * These keys will automatically expire in KEY_EXPIRY_YEARS years.
     *
     * @param aKeyAlias - Key alias
     *
     * @return boolean - True is successful
     */
    boolean createNewECKeyPair(final String aKeyAlias, final boolean recreate) {
        boolean result;

        try {
            // Delete key if recreate key is true
            if (recreate) {
                mKeyStore.deleteEntry(aKeyAlias);
            }

            if (!mKeyStore.containsAlias(aKeyAlias)) {

                // Create a start and end date to specify the key expiry date
                Calendar start = Calendar.getInstance();
                Date startDate = start.getTime();
                start.add(Calendar.YEAR, KEY_EXPIRY_YEARS);
                Date endDate = start.getTime();

                    // The generator is requested as RSA, while the spec sets the key type returned
                    // by getKeyAlgorithm().
                    mKeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE);

                KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(
                        MobilebankApplication.getMobilbankApplication().getApplicationContext())
                        .setAlias(aKeyAlias)
                        .setKeyType(getKeyAlgorithm())
                        .setSubject(new X500Principal("CN=" + aKeyAlias))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(startDate)
                        .setEndDate(endDate);

                mKeyPairGenerator.initialize(builder.build());

                mKeyPairGenerator.generateKeyPair();
            }

            result = true;

        } catch (Exception e) {

            Log.d(TAG + " createNewECKeyPair", e.toString());

            result = false;
        }

        return result;
    }

    /**
     * Returns the key algorithm used for new key pairs.
     * @return The key algorithm (String), always EC.
     */
    private String getKeyAlgorithm() {
        // Always EC; the version check below changes nothing.
        String algorithm = KeyProperties.KEY_ALGORITHM_EC;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        }
        return algorithm;
    }

    /**
     * Checks if alias exists in keystore
     *
     * @param alias: alias
     *
     * @return boolean - True if alias exists
     */
    public boolean aliasExist(final String alias) {
        boolean result = false;

        // A null alias gives false without touching the keystore.
        if(alias != null) {
            try {
                result = mKeyStore.containsAlias(alias);
            } catch (KeyStoreException kse) {
                Log.d(TAG + " aliasExist", kse.toString());
            }
        }

        return result;
    }

}
