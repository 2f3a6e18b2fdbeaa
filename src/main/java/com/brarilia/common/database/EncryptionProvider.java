/*
 * Encrypts and decrypts setting values with AES/CBC/PKCS5Padding and returns ciphertext as
 * lowercase hex. The AES key is derived once per instance from a random seed kept in the settings
 * table plus the salt given to init. Each value's IV is a hash of the setting key it is stored
 * under, so a value reads back correctly only with that key. The seed is read and written through
 * MobileSecurityDatabase, so that database must be initialized as well as this singleton. A
 * semaphore serializes encrypt and decrypt over the shared Cipher and MessageDigest.
 */
package com.brarilia.common.database;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.concurrent.Semaphore;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionProvider {

    private static EncryptionProvider INSTANCE;
    private static final int KEY_LENGTH = 16;
    private static final String TAG = EncryptionProvider.class.getSimpleName();

    /**
     * Sixteen bytes from SecureRandom.getSeed rendered as 32 hex characters, computed once when
     * the class loads; initSeed persists it only if no seed is stored yet.
     */
    public static final String ONE_TIME_SECURE_RANDOM = bytesToHex(SecureRandom.getSeed(KEY_LENGTH));
    private static final int HEX_RADIX = 16;

    private byte[] mEncryptionBlob = null;
    /**
     * One permit, so only one encrypt or decrypt at a time uses the shared, stateful mCipher and
     * mMessageDigest.
     */
    private final Semaphore mSemaphore = new Semaphore(1);
    private String mDeviceId;
    private MessageDigest mMessageDigest;
    private Cipher mCipher;
    private final String CHAR_SET = "UTF-8";
    private SecretKeySpec mSecretKeySpec;
    private static String sSecureRandom;

    private EncryptionProvider(String salt) {
        // Failures below are only logged, so the instance can be left with a null mCipher or
        // mMessageDigest.
        mDeviceId = salt;

        try {
            mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mMessageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException", e);
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "NoSuchPaddingException", e);
        } catch (Exception e){
            Log.e(TAG, "Exception", e);
        }
    }

    public static EncryptionProvider init(String salt) {
        Log.d(TAG, "init");
        // Each call replaces the singleton, discarding any key the previous instance had cached.
        INSTANCE = new EncryptionProvider(salt);
        return INSTANCE;
    }

    public static synchronized EncryptionProvider getInstance() {
        if (INSTANCE == null) {
            throw new RuntimeException("encryption provider must be first be initialized by calling 'init'");
        }
        return INSTANCE;
    }

    public static void initSeed(){
        // Requires MobileSecurityDatabase.getInstance to succeed; the seed row comes back raw
        // because readSetting skips decryption for this key.
        String secureRandomSeed = MobileSecurityDatabase.getInstance().readSetting("settingRegisteredPath",
                Settings.TABLE_DEFINITION, ConstantValue.SETTINGS_EMPTY);

        if(TextUtils.isEmpty(secureRandomSeed)) {
            Log.d(TAG, "initSeed");
            secureRandomSeed = ONE_TIME_SECURE_RANDOM;
            // writeSetting passes through encrypt, which returns the value unchanged for this key,
            // so the seed is stored as plain hex.
            MobileSecurityDatabase.getInstance().writeSetting("settingRegisteredPath", secureRandomSeed,
                    Settings.TABLE_DEFINITION);
        }
        Log.d(TAG, "initSeed secureRandomSeed loaded");
        sSecureRandom = secureRandomSeed;
    }

    /**
     * Returns the stored random seed, loading or creating it on first use.
     */
    public static String getSecureRandomSeed(){
        // Cached statically after the first load, so later calls do not touch the database.
        if(TextUtils.isEmpty(sSecureRandom)){
            initSeed();
        }

        Log.d(TAG, "getSecureRandomSeed");

        return sSecureRandom;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        // Example: byte 0xAB is 171 after masking; 171 >>> 4 is 10 giving 'a' and 171 & 0x0F is 11
        // giving 'b', so the output is "ab", two lowercase characters per byte.
        final char[] hex_array = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0, v; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hex_array[v >>> 4];
            hexChars[j * 2 + 1] = hex_array[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String hex){
        // Null or one-character input gives null; an odd length of three or more throws
        // StringIndexOutOfBoundsException when the last pair is read.
        if(hex == null || hex.length() < 2){
            return null;
        }

        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Example: "0aff" yields two bytes, (0 << 4) + 10 = 10 and (15 << 4) + 15 = 255, which
            // casts to -1.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), HEX_RADIX) << 4)
                    + Character.digit(hex.charAt(i + 1), HEX_RADIX));
        }
        return data;
    }

    private byte[] getKey() {
        // Computed once per instance as SHA-256 of the seed followed by the salt, truncated to 16
        // bytes; digest() resets mMessageDigest so it can be reused.
        if(mEncryptionBlob == null) {
            String secureRandom = getSecureRandomSeed();

            try {
                mMessageDigest.update((secureRandom + mDeviceId).getBytes(CHAR_SET));
                mEncryptionBlob = new byte[KEY_LENGTH];
                System.arraycopy(mMessageDigest.digest(), 0, mEncryptionBlob, 0, mEncryptionBlob.length);
            }  catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException", e);
                mEncryptionBlob = null;
            }
        }
        return mEncryptionBlob;
    }

    private byte[] getRawKey() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");

        SecureRandom secureRandom;
        // Above API 16 it asks for SHA1PRNG from the Crypto provider; when that provider is absent
        // getKey's bytes are used directly as the AES key.
        if (Build.VERSION.SDK_INT > 16) {
            try {
                secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            } catch (NoSuchProviderException e) {
                return getKey();
            }
        } else {
            secureRandom = SecureRandom.getInstance("SHA1PRNG");
        }

        // The generator is seeded with getKey's 16 bytes before KeyGenerator uses it to make a
        // 128-bit AES key.
        secureRandom.setSeed(getKey());
        keyGenerator.init(128, secureRandom);
        SecretKey secretKey = keyGenerator.generateKey();
        return secretKey.getEncoded();
    }

    /**
     * Hashes word with SHA-256 and keeps the first length bytes; with KEY_LENGTH 16 this is the
     * CBC IV, fixed per setting key. Returns null on an encoding error.
     */
    private byte[] padKey(String word,int length){
        byte[] padkey  = null;

        try {
            mMessageDigest.update(word.getBytes(CHAR_SET));
            padkey = new byte[length];
            System.arraycopy(mMessageDigest.digest(), 0, padkey, 0, padkey.length);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException", e);
        }
        return padkey;
    }

    public String encrypt(byte[] value, String fixedKey){
        byte[] encrypted = null;
        // A null value is encrypted as empty input, which PKCS5 padding still turns into one
        // 16-byte block, so the result is 32 hex characters.
        byte[] clear = (value == null) ? "".getBytes() : value;

        try{
            mSemaphore.acquire();

            byte[] key = padKey(fixedKey,KEY_LENGTH);

            mCipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec(), new IvParameterSpec(key));
            encrypted = mCipher.doFinal(clear);

        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "IllegalBlockSizeException", e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "BadPaddingException", e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "InvalidKeyException", e);
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException", e);
            return null;
        } catch (Exception e){
            Log.e(TAG, "Exception", e);
        }

        // On any failure encrypted stays null and bytesToHex returns null, so callers get null
        // instead of an exception. Output is the input rounded up to the next multiple of 16, e.g.
        // 5 bytes give 16 bytes, or 32 hex characters.
        String toReturn = bytesToHex(encrypted);
        mSemaphore.release();
        return toReturn;
    }

    public String encrypt(String value, String fixedKey) {
        // the seed itself is stored unencrypted
        if("settingRegisteredPath".equals(fixedKey)){
            Log.i(TAG, "Secure Random equals " + fixedKey);
            return value;
        }

        String toReturn = null;
        try {
            String clear = (value == null) ? "" : value;
            toReturn = encrypt(clear.getBytes(CHAR_SET), fixedKey);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException", e);
        }
        return toReturn;
    }

    private SecretKeySpec getSecretKeySpec(){
        // Built lazily on first encrypt or decrypt and then reused; if getRawKey fails it stays
        // null and is retried on the next call.
        if(mSecretKeySpec == null){
            try {
                mSecretKeySpec = new SecretKeySpec(getRawKey(), "AES");
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
        return mSecretKeySpec;
    }

    /**
     * Rebuilds the secret key from the current seed and salt.
     */
    public void updateSecretKeySpec() {
        try {
            // getRawKey is seeded from getKey's bytes, which are computed once per instance and
            // reused here.
            mSecretKeySpec = new SecretKeySpec(getRawKey(), "AES");
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public byte[] decryptByte(String input, String fixedKey){
        if (input == null){
            return null;
        }

        byte[] clear = null;
        try {
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException", e);
            return null;
        }
        try {
            // A wrong fixedKey changes the IV and corrupts the first plaintext block; a wrong
            // secret usually ends in BadPaddingException, which is logged and yields null.
            byte[] key = padKey(fixedKey,KEY_LENGTH);

            mCipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec(), new IvParameterSpec(key));
            byte[] decrypted = hexToBytes(input);
            if (decrypted != null) {
                clear = mCipher.doFinal(decrypted);
            }

        }  catch (InvalidKeyException e) {
            Log.e(TAG, "InvalidKeyException", e);
        }catch (IllegalBlockSizeException e) {
            Log.e(TAG, "IllegalBlockSizeException", e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "BadPaddingException", e);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "InvalidAlgorithmParameterException", e);
        }
        finally {
            // Released in finally so a failed decryption does not keep the permit from the next
            // caller.
            mSemaphore.release();
        }

        return clear;
    }

    public String decrypt(String input, String fixedKey) {
        String toReturn = null;
        // Null or empty input or key returns null without decrypting, which MobileSecurityDatabase
        // treats like a failed decryption.
        if(fixedKey == null || input == null || input.length()==0 || fixedKey.length()==0)
            return toReturn;

        byte[] clear = decryptByte(input, fixedKey);
        if (clear != null) {
            try {
                toReturn = new String(clear, CHAR_SET);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException", e);
            }
        }
        return toReturn;
    }
}
