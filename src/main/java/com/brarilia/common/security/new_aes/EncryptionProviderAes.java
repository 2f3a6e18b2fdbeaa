/*
 * Encrypts and decrypts data with one process-wide set of AES keys handled by AesCbcWithIntegrity.
 * The keys load on first use: initKeys reads them with Settings.readKey, or generates new ones and
 * stores them with Settings.writeKey when nothing usable is stored. Both byte-array encrypt
 * methods go through getCipherTextIvMac and return either the serialized bytes or the string form
 * of the resulting CipherTextIvMac, and the String overloads delegate to them. The decrypt methods
 * rebuild a CipherTextIvMac from such a string or byte array. Encoding and crypto failures are
 * logged and give a null result, but a failure to set up the keys throws IllegalStateException.
 */
package com.brarilia.common.security.new_aes;

import android.text.TextUtils;
import android.util.Log;

import com.brarilia.common.database.EncryptionProvider;
import com.brarilia.common.database.Settings;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class EncryptionProviderAes {
    private static final String TAG = EncryptionProvider.class.getSimpleName();
    private static EncryptionProviderAes INSTANCE = null;
    public static final String CHAR_SET = "UTF-8";


    /**
     * Written only inside the synchronized initKeys and read without a lock elsewhere. Being
     * volatile makes a finished assignment visible to other threads, so their null checks before
     * calling initKeys see it.
     */
    volatile AesCbcWithIntegrity.SecretKeys keys = null;

    private EncryptionProviderAes() {
    }

    /**
     * The callers test keys first, and this re-check under the lock stops two threads from both
     * generating and writing a key. A stored key of 3 bytes or fewer counts as absent, so a new
     * key is generated and overwrites it. A GeneralSecurityException becomes an unchecked
     * IllegalStateException that reaches the caller of the public method.
     */
    private synchronized void initKeys() {
        if (this.keys != null) return;
        try {
            byte[] storedKey = Settings.readKey();
            if (storedKey == null || storedKey.length <= 3) {
                this.keys = AesCbcWithIntegrity.generateKey();
                // The new keys are persisted right away so a later initKeys loads them through
                // Settings.readKey instead of generating different ones.
                Settings.writeKey(this.keys.toByteArray());
            } else {
                this.keys = AesCbcWithIntegrity.keys(storedKey);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No keys available", e);
        }
    }

    /**
     * A lazy singleton guarded by the class lock. Construction loads no keys; that waits for the
     * first encrypt or decrypt call.
     */
    public synchronized static EncryptionProviderAes getInstance() {
        if (INSTANCE == null) {
            Log.d(TAG, "init");
            INSTANCE = new EncryptionProviderAes();
        }

        return INSTANCE;
    }

    public byte[] encrypt(String data) {
        byte[] result = null;

        try {
            // Null input is encrypted as empty data, so the caller gets a ciphertext of empty
            // input, not null.
            byte[] stringData = data != null ? data.getBytes(CHAR_SET) : "".getBytes();
            result = encrypt(stringData);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException", e);
        }
        // Null here only when UTF-8 encoding fails.
        return result;
    }

    public byte[] encrypt(byte[] dataLengthExtended) {
        byte[] encryptedData = null;
        if (keys == null) {
            initKeys();
        }

        if (dataLengthExtended == null) dataLengthExtended = "".getBytes();

        try {
            // If encryption throws, the exception is only logged and null is returned.
            encryptedData = getCipherTextIvMac(dataLengthExtended).toByteArray();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Can not encrypt", e);
        }
        return encryptedData;
    }


    public String encryptToString(String data) {
        String result = null;
        try {
            byte[] stringData = data != null ? data.getBytes(CHAR_SET) : "".getBytes();
            result = encryptToString(stringData);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Can not encrypt", e);
        }
        return result;
    }


    /**
     * Returns the string form of CipherTextIvMac, which decrypt(String) parses back. The keys are
     * loaded inside getCipherTextIvMac.
     */
    public String encryptToString(byte[] dataLengthExtended) {
        String result = null;

        if (dataLengthExtended == null) {
            dataLengthExtended = "".getBytes();
        }

        try {
            result = getCipherTextIvMac(dataLengthExtended).toString();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Can not encrypt", e);
        }
        return result;
    }


    /**
     * Shared by both byte-array encrypt methods. It repeats the key and null guards, so
     * encryptToString(byte[]) works even though it loads no keys itself.
     */
    private AesCbcWithIntegrity.CipherTextIvMac getCipherTextIvMac(byte[] dataLengthExtended) throws GeneralSecurityException {
        if (keys == null) {
            initKeys();
        }

        if (dataLengthExtended == null) {
            dataLengthExtended = "".getBytes();
        }

        return AesCbcWithIntegrity.encrypt(dataLengthExtended, keys);
    }

    public String decrypt(String encrypted) {
        // Null or empty input returns null before any keys are loaded.
        if (TextUtils.isEmpty(encrypted)) return null;
        if (keys == null) {
            initKeys();
        }

        // Built outside the try block, so any exception this constructor throws on malformed input
        // is not caught here and reaches the caller.
        AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = new AesCbcWithIntegrity.CipherTextIvMac(encrypted);

        String result = null;

        try {
            result = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            Log.e(TAG, "Can not decrypt", e);
        }
        return result;
    }

    public String decrypt(byte[] ciphertextByte) {
        // An array shorter than 7 bytes returns null without loading keys or attempting
        // decryption.
        if (ciphertextByte == null || ciphertextByte.length < 7) return null;
        if (keys == null) {
            initKeys();
        }

        AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = new AesCbcWithIntegrity.CipherTextIvMac(ciphertextByte);

        String result = null;

        try {
            // Any GeneralSecurityException or encoding failure is logged and gives null, the same
            // as in the String overload.
            result = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            Log.e(TAG, "Can not decrypt", e);
        }
        return result;
    }
}
