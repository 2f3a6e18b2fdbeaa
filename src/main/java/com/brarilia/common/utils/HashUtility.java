/*
 * Hex-encodes MD5, SHA-1, SHA-256 or SHA-512 digests of strings, optionally with a salt appended,
 * and makes random hex salts from SecureRandom seed bytes. Every public hash method goes through
 * getHashWithSalt; unsalted calls pass a null salt.
 */
package com.brarilia.common.utils;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class HashUtility {
    private static final String TAG = HashUtility.class.getSimpleName();

    private static final String MD5 = "MD5";

    private static final String SHA1 = "SHA-1";

    private static final String SHA256 = "SHA-256";

    private static final int KEY_LENGTH = 16;

    public static String getSHA256HashWithSalt(String data, String salt) {
        return getHashWithSalt(data, salt, SHA256);
    }

    private static String getHashWithSalt(String data, String salt, String algorithmType) {
        try {
            // The salt goes after the data, so data "abc" with salt "x1" hashes "abcx1".
            if (salt != null && salt != "") {
                data += salt;
            }

            MessageDigest messageDigest = MessageDigest.getInstance(algorithmType);
            messageDigest.reset();
            // Uses the platform default charset. Null data with no salt throws
            // NullPointerException here.
            messageDigest.update(data.getBytes());
            byte[] dataBytes = messageDigest.digest();

            int length = dataBytes.length;
            // Two hex characters per digest byte, so SHA-256's 32 bytes give 64 characters.
            StringBuilder hexString = new StringBuilder(length << 1);

            for (int i = 0; i < length; i++) {
                // High nibble first, in lowercase, so the byte 0xA3 becomes "a3".
                hexString.append(Character.forDigit((dataBytes[i] & 0xF0) >> 4, 16));
                hexString.append(Character.forDigit((dataBytes[i] & 0x0F), 16));
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "unknown algorithm " + algorithmType, e);
            // Callers get null only when the digest algorithm is unavailable.
            return null;
        }
    }

    private static String getHash(String data, String algorithmType) {
        return getHashWithSalt(data, null, algorithmType);
    }

    public static String md5(String data) {
        return getHash(data, MD5);
    }

    public static String md5(String data, String salt) {
        return getHashWithSalt(data, salt, MD5);
    }

    public static String sha1(String data) {
        return getHash(data, SHA1);
    }

    public static String sha1(String data, String salt) {
        return getHashWithSalt(data, salt, SHA1);
    }

    public static String sha256(String data) {
        return getHash(data, SHA256);
    }

    public static String sha512(String data) {
        return getHash(data, "SHA-512");
    }

    public static String sha256(String data, String salt) {
        return getHashWithSalt(data, salt, SHA256);
    }

    public static String getRandomSalt() {
        // 16 seed bytes give a 32-character hex salt.
        byte[] seed = SecureRandom.getSeed(KEY_LENGTH);
        return bytesToHex(seed);
    }

    private static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }

        final char[] hexArray = new char[] {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };

        int len = data.length;
        char[] hexChars = new char[len * 2];
        for (int j = 0, i = 0; j < data.length; j++) {
            // Masking before the shift drops sign extension, so byte -1 gives (0xF0 >>> 4) = 15,
            // which is 'f'.
            hexChars[i++] = hexArray[(data[j] & 0xF0) >>> 4];
            hexChars[i++] = hexArray[data[j] & 0x0F];
        }

        return new String(hexChars);
    }
}
