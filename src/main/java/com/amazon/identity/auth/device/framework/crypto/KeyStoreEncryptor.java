/*
 * Encrypts and decrypts strings with a 256-bit AES key that is persisted only in RSA-wrapped,
 * Base64 form, under a 2048-bit RSA key pair held in the Android keystore. getInstance lazily
 * builds one shared instance. The constructor first makes sure the RSA pair exists, then either
 * unwraps the stored AES key with the private key or generates and stores a new one. encrypt and
 * decrypt then delegate to AESCipher, tagging output with a fixed prefix so decrypt can recognise
 * its own ciphertext. Construction failures are recorded as metrics steps and rethrown.
 */
package com.amazon.identity.auth.device.framework.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.amazon.identity.auth.device.Metrics2;
import com.amazon.identity.auth.device.framework.ApiCallContext;
import com.amazon.identity.auth.device.storage.CredentialStore;
import com.amazon.identity.auth.device.storage.LocalDataResetter;
import com.amazon.identity.auth.device.storage.LocalDataStorage;
import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.auth.device.utils.Base64Codec;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

@TargetApi(19)
public class KeyStoreEncryptor implements StringCipher {
    private final KeyStore keyStore;
    private final byte[] aesKey;
    private final AESCipher aesCipher;
    private final Context context;
    /**
     * Written only inside the synchronized getInstance; if the constructor throws, it stays null
     * and the next call tries again.
     */
    private static KeyStoreEncryptor instance;
    /**
     * Holds only the wrapped AES key under AES_ENCRYPTION_KEY, in its own namespace, so clear()
     * below wipes just that entry set.
     */
    private final CredentialStore keyStorage;
    private static final String TAG = "LocalDataStorageEncryptor";
    private static final String IDENTITY_MAP_KEYSTORE_ALIAS = "IDENTITY_MAP_KEYSTORE_ALIAS";
    /**
     * Eight characters long; encrypt prepends it and decrypt strips exactly that many before
     * Base64 decoding.
     */
    private static final String AES_CIPHER_PREFIX = "AES-GCM+";
    private static final String LOCAL_DS_ENCRYPTION_KEY_NAMESPACE = "LOCAL_DS_ENCRYPTION_KEY_NAMESPACE";
    private static final String AES_ENCRYPTION_KEY = "AES_ENCRYPTION_KEY";
    /**
     * PKCS1 padding here must match the padding allowed in the key spec built for newer SDKs, or
     * cipher init fails.
     */
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Synchronized so concurrent first calls cannot build two instances that generate competing
     * keys; constructor exceptions propagate to the caller.
     */
    public static synchronized KeyStoreEncryptor getInstance(Context context) throws Exception {
        if (instance == null) {
            AppLogger.i(TAG, "Generating LocalDataStorageEncryptor instance");
            instance = new KeyStoreEncryptor(context);
            AppLogger.i(TAG, "Finish generating LocalDataStorageEncryptor instance");
        }
        return instance;
    }

    /**
     * Order matters: the RSA pair must exist before the AES step, which fetches the key or
     * certificate by alias.
     */
    private KeyStoreEncryptor(final Context context) throws Exception {
        final ApiCallContext callContext = ApiCallContext.start("LocalDataStorageEncryptor:InitiatingLocalDataStorageEncryptor");
        try {
            this.context = context;
            this.keyStorage = CredentialStore.forNamespace(context, KeyStoreEncryptor.LOCAL_DS_ENCRYPTION_KEY_NAMESPACE);
            (this.keyStore = KeyStore.getInstance("AndroidKeyStore")).load(null);


            // Generate RSA keypair if it does not exists in the keystore
            callContext.addStep("generateRSAKeyIfNotExists");
            if (this.keyStore == null) {
                callContext.addStep("NullKeystore");
                throw new IllegalArgumentException("Keystore is null! This should not happen");
            }


            // An existing pair is reused as-is; only the AES step below runs.
            if (this.keyStore.containsAlias(KeyStoreEncryptor.IDENTITY_MAP_KEYSTORE_ALIAS)) {
                AppLogger.i(TAG, "RSA keypair exists, fast return.");
                callContext.addStep("RSAKeyPairGenerated");
            }else {
                AppLogger.i(TAG, "Generating RSA keypair");
                // A stored AES key with no RSA pair can no longer be unwrapped, so it and data
                // stored with it are discarded. Clearing keyStorage also makes the AES step below
                // generate a fresh key under the new pair.
                final String existingKey = this.keyStorage.getValue(KeyStoreEncryptor.AES_ENCRYPTION_KEY);
                if (!TextUtils.isEmpty((CharSequence) existingKey)) {
                    AppLogger.i(TAG, "AES key generated, deleting it and clearing db before generating new RSA keys");
                    this.keyStorage.clear();
                    LocalDataStorage.clearDatabase(context);
                    LocalDataResetter.reset(context);
                    callContext.addStep("DeleteExistAESKeyRegenerateRSAKey");
                }
                final AlgorithmParameterSpec parameterSpec;
                // SDK 23 and below use KeyPairGeneratorSpec; newer levels use KeyGenParameterSpec.
                // Both use the same alias, subject, serial and 2048-bit size.
                if (Build.VERSION.SDK_INT <= 23) {
                    parameterSpec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(IDENTITY_MAP_KEYSTORE_ALIAS)
                            .setSubject(new X500Principal("CN=" + IDENTITY_MAP_KEYSTORE_ALIAS))
                            .setSerialNumber(BigInteger.TEN)
                            .setKeySize(2048).build();
                } else {
                    // Encrypt and decrypt purposes plus PKCS1 padding match the two RSA cipher
                    // uses below.
                    parameterSpec = new KeyGenParameterSpec.Builder(
                            IDENTITY_MAP_KEYSTORE_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setCertificateSubject(new X500Principal("CN=" + IDENTITY_MAP_KEYSTORE_ALIAS))
                            .setCertificateSerialNumber(BigInteger.TEN)
                            .setKeySize(2048)
                            .setEncryptionPaddings("PKCS1Padding").build();
                }
                try {
                    // The generated pair is kept in the keystore under the alias, so the returned
                    // KeyPair is not needed; later steps look it up by alias.
                    final KeyPairGenerator instance = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    instance.initialize(parameterSpec);
                    instance.generateKeyPair();
                    callContext.addStep("RSAKeyPairGeneration:Success");
                } catch (Exception ex) {
                    // GeneratingRSAKeyPair fails, retry once.
                    callContext.addStep("RSAKeyPairGeneration:Retry");
                    AppLogger.w(TAG, "Generating RSA key pair failed, retry once");
                    // Only one retry; if it also throws, the exception reaches the outer catch and
                    // construction fails.
                    final KeyPairGenerator instance2 = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    instance2.initialize(parameterSpec);
                    instance2.generateKeyPair();
                    callContext.addStep("RSAKeyPairGeneration:Retry:Success");
                }
                // Counted for both first-try and retry success.
                Metrics2.incrementCounterAndRecord("RSAKeyPairGeneration:Success:Overall");
            }

            // generate or decrypt AES key
            byte[] decrypt;
            // check if an existing AES key is in the keystorage or not
            final String encryptedAesKey = this.keyStorage.getValue(KeyStoreEncryptor.AES_ENCRYPTION_KEY);
            // isEmpty treats null and "" alike, so either one leads to generating a new key.
            if (!TextUtils.isEmpty(encryptedAesKey)) {
                AppLogger.i(TAG, "AES key generated, decrypting");
                AppLogger.i(TAG, "Decrypting existed AES Key");
                // Mode 2 is Cipher.DECRYPT_MODE, used with the private key from the keystore.
                final Cipher rsaCipher = this.createRsaCipher(2, KeyStoreEncryptor.RSA_TRANSFORMATION, (PrivateKey) this.keyStore.getKey(KeyStoreEncryptor.IDENTITY_MAP_KEYSTORE_ALIAS, null));
                // Reverses the storage step: Base64-decode first, then RSA-decrypt to get the raw
                // AES key bytes.
                decrypt = rsaCipher.doFinal(Base64Codec.decode(encryptedAesKey));
            } else {
                AppLogger.i(TAG, "Generating AES encryption key");
                // 32 bytes, well under the 245-byte limit of 2048-bit RSA with PKCS1 padding (256
                // minus 11), so one doFinal wraps it.
                decrypt = AESCipher.generateKey(AESCipher.KeySize.KEY_SIZE_256_BITS);
                AppLogger.i(TAG, "Encrypting AES Key");
                // Mode 1 is Cipher.ENCRYPT_MODE, using the public key taken from the alias's
                // certificate.
                final Cipher rsaCipher2 = this.createRsaCipher(1, KeyStoreEncryptor.RSA_TRANSFORMATION, this.keyStore.getCertificate(KeyStoreEncryptor.IDENTITY_MAP_KEYSTORE_ALIAS).getPublicKey());
                final byte[] doFinal = rsaCipher2.doFinal(decrypt);
                this.keyStorage.putValue(KeyStoreEncryptor.AES_ENCRYPTION_KEY, Base64Codec.encode(doFinal));
                callContext.addStep("AESKeyGeneration:Success");
            }

            // Only the unwrapped key is kept in memory; the stored copy stays RSA-encrypted.
            this.aesKey = decrypt;
            this.aesCipher = new AESCipher(this.aesKey);
            callContext.setSuccess(true);
            Metrics2.incrementCounterAndRecord("LocalDataStorageEncryptor:Initiation:Success");
        } catch (Exception ex) {
            // The step name carries the exception's simple class name, for example
            // "CreateFail:KeyStoreException", and the same exception is rethrown.
            callContext.addStep("CreateFail:" + ex.getClass().getSimpleName());
            callContext.setSuccess(false);
            Metrics2.incrementCounterAndRecord("LocalDataStorageEncryptor:Initiation:Failed:" + ex.getClass().getSimpleName());
            throw ex;
        } finally {
            // Runs on both success and failure, after the success flag has been set.
            callContext.finish();
        }
    }

    /**
     * Any failure from getInstance or init becomes an IllegalStateException; in the constructor it
     * is caught, recorded and rethrown.
     */
    private static Cipher createRsaCipher(final int opmode, final String transformation, final Key key) {
        try {
            final Cipher instance = Cipher.getInstance(transformation);
            instance.init(opmode, key);
            return instance;
        } catch (Exception ex) {
            AppLogger.e(TAG, "Unable to create RSA cipher, this seems to be a system bug.", ex);
            throw new IllegalStateException("Unable to create RSA cipher.");
        }
    }

    @Override
    public String encrypt(final String s) {
        // null maps to null instead of being encrypted.
        if (s == null) {
            return null;
        }
        AppLogger.debug(TAG);
        final String encoded = Base64Codec.encode(this.aesCipher.encrypt(Base64Codec.stringToBytes(s)));
        AppLogger.debug(TAG);
        // Output is the prefix followed by Base64 text of the AES result.
        return KeyStoreEncryptor.AES_CIPHER_PREFIX + encoded;
    }

    @Override
    public String decrypt(final String s) {
        if (s == null) {
            return null;
        }
        AppLogger.debug(TAG);
        // A value without the prefix is returned unchanged, so strings that encrypt did not
        // produce pass through.
        if (!s.startsWith(KeyStoreEncryptor.AES_CIPHER_PREFIX)) {
            return s;
        }
        try {
            final String decrypted = Base64Codec.bytesToString(this.aesCipher.decrypt(Base64Codec.decode(s.substring(KeyStoreEncryptor.AES_CIPHER_PREFIX.length()))));
            AppLogger.debug(TAG);
            return decrypted;
        } catch (BadPaddingException ex) {
            AppLogger.e(TAG, "Bad padding shouldn't happen, just return null.");
            Metrics2.incrementCounterAndRecord("LocalDataStorageEncryptor:decryptData:BadPadding");
            return null;
        }
    }
}
