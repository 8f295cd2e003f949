/*
 * Prepares keystore-backed crypto objects for fingerprint authentication: either an AES/CBC/PKCS7
 * cipher in wrap mode or an ECDSA signature over SHA-256, each bound to a key that needs user
 * authentication. Each builder looks up its key by one alias and generates the key when the alias
 * is absent or when the previous attempt failed. When initialisation fails, it regenerates the key
 * and retries once; a second failure is wrapped and thrown. A static flag carries the regenerate
 * request from the failed attempt into the key lookup of the retry, and all instances share it.
 */
package com.cydevio.offlineotp.fingerprint;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.cydevio.offlineotp.ext.AppLog;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class CryptoObjectHelper {
    private static final String KEYSTORE_NAME = "AndroidKeyStore";
    /**
     * Both the AES key and the EC key pair are stored and looked up under this one alias.
     */
    private static final String KEY_NAME =
            "com.cydevio.offlineotpfingerprint_authentication_key_asym";
    private static final String KEY_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;
    private static final String BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC;
    private static final String ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7;
    private static final String TRANSFORMATION = KEY_ALGORITHM + "/"
            + BLOCK_MODE + "/"
            + ENCRYPTION_PADDING;
    private final KeyStore _keystore;
    /**
     * Because it is static, every helper instance shares it. It is set true just before a retry so
     * that the key lookup regenerates the key, and it is cleared after any successful init.
     */
    private static boolean isCatchException = false;

    /**
     * Throws if the AndroidKeyStore provider cannot be obtained or loaded.
     */
    public CryptoObjectHelper() throws Exception {
        super();
        _keystore = KeyStore.getInstance(KEYSTORE_NAME);
        // Before the keystore can be accessed, it must be loaded.
        _keystore.load(null);
    }

    public FingerprintManagerCompat.CryptoObject buildCryptoObject()
            throws Exception {
        Cipher cipher = createCipher(true);
        return new FingerprintManagerCompat.CryptoObject(cipher);
    }

    /**
     * Passing true allows one retry. A failed init sets the flag, so GetKey makes a fresh key, and
     * the recursive call with false throws any second failure wrapped around its cause. At most
     * two inits run.
     */
    private Cipher createCipher(boolean useExisted) throws Exception {

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);

        try {
            cipher.init(Cipher.WRAP_MODE, GetKey());
            isCatchException = false;
            return cipher;
        } catch (Exception e) {
            // 若初始化失败，则表示已有的密钥不再能使用，新建密钥替换已有密钥
            e.printStackTrace();
            AppLog.INSTANCE.e("createCipher:" + e);
            if (!useExisted) {
                throw new Exception(
                        "Could not create the cipher for fingerprint authentication.",
                        e);
            } else {
                isCatchException = true;
                return createCipher(false);
            }
        }
    }

    /**
     * Generates the key first when the alias is missing or the retry flag is set, then returns
     * whatever entry the alias holds, read without a password.
     */
    private Key GetKey() throws Exception {
        if (isCatchException || !_keystore.isKeyEntry(KEY_NAME)) {
            CreateKey();
        }
        return _keystore.getKey(KEY_NAME, null);
    }

    /**
     * The key allows only CBC with PKCS7 padding and needs the user to authenticate before use.
     * Below API 23 no key is generated.
     */
    private void CreateKey() throws Exception {
        KeyGenerator keyGen;
        // 在AndroidKeyStore中创建一个对称加密密钥
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyGen = KeyGenerator.getInstance(KEY_ALGORITHM, KEYSTORE_NAME);
            keyGen.init(
                    new KeyGenParameterSpec.Builder(
                            KEY_NAME,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(BLOCK_MODE)
                            .setEncryptionPaddings(ENCRYPTION_PADDING)
                            .setUserAuthenticationRequired(true)
                            .build());
            keyGen.generateKey();
        }
    }

    public FingerprintManagerCompat.CryptoObject buildCryptoObjectAsym()
            throws Exception {
        Signature signature = createSignature(true);
        return new FingerprintManagerCompat.CryptoObject(signature);
    }

    /**
     * Uses the same one-retry scheme as createCipher, with an ECDSA signature initialised for
     * signing.
     */
    private Signature createSignature(boolean useExisted) throws Exception {

        Signature signature = Signature.getInstance("SHA256withECDSA");
        try {
            signature.initSign(getPriKey());
            isCatchException = false;
            return signature;
        } catch (Exception e) {
            // 若初始化失败，则表示已有的密钥不再能使用，新建密钥替换已有密钥
            e.printStackTrace();
            AppLog.INSTANCE.e("createSignature:" + e);

            if (!useExisted) {
                throw new Exception(
                        "Could not create the Signature for fingerprint authentication.",
                        e);
            } else {
                isCatchException = true;
                return createSignature(false);

            }
        }
    }

    /**
     * Follows the same generate-then-fetch rule as GetKey but creates an EC key pair. The entry is
     * cast to a private key, so an entry that is not one makes the cast throw, and createSignature
     * treats that as a failed init.
     */
    private PrivateKey getPriKey() throws Exception {
        if (isCatchException || !_keystore.isKeyEntry(KEY_NAME)) {
            createKeyPair(KEY_NAME);
        }
        return (PrivateKey) _keystore.getKey(KEY_NAME, null);
    }

    /**
     * Base64 of the encoded public key without line breaks, or null when there is no key entry.
     */
    public String getPubKey() {

        PublicKey key = null;
        try {
            // A missing alias and any keystore error both end in the null return.
            if (_keystore.isKeyEntry(KEY_NAME)) {
                key = _keystore.getCertificate(KEY_NAME).getPublicKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key == null ? null : Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Generates a P-256 EC key pair under the given alias for SHA-256 signing and verifying, with
     * user authentication required. The keystore holds the pair, so nothing is returned.
     */
    public static void createKeyPair(String alias) throws Exception {

        KeyPairGenerator keyPairGenerator = KeyPairGenerator
                .getInstance("EC", "AndroidKeyStore");

        KeyGenParameterSpec keySpec = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keySpec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAlgorithmParameterSpec
                            (new ECGenParameterSpec("secp256r1"))
                    .setUserAuthenticationRequired(true)
                    .build();
        }
        keyPairGenerator.initialize(keySpec);

        KeyPair pair = keyPairGenerator.generateKeyPair();
        AppLog.INSTANCE.d("Public Key is: " + Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
    }
}
