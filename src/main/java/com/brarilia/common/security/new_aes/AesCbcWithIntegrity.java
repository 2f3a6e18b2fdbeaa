/*
 * Encrypts with a fresh random IV, then MACs iv + ciphertext. On decryption, the MAC is checked
 * before any AES work is done. SecretKeys and CipherTextIvMac each pair a writer with a reader:
 * toByteArray with the byte constructor or keys(), and toString with the String constructor.
 * Readers never throw on malformed input; they keep short or empty parts, and decrypt rejects
 * those.
 */
package com.brarilia.common.security.new_aes;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC with PKCS5 padding, authenticated with HMAC-SHA256 over iv + ciphertext
 * (encrypt-then-MAC). Keys and messages have a byte form (stored as blobs) and a text form
 * ("iv:mac:ciphertext" in Base64); each form reads back what it writes.
 */
public class AesCbcWithIntegrity {
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String CIPHER = "AES";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * The sizes fix both byte forms. A key pair is 16 + 32 = 48 bytes, and a message is 16 bytes
     * of IV plus the 32-byte HMAC-SHA256 tag, followed by the ciphertext.
     */
    private static final int AES_KEY_LENGTH_BITS = 128;
    private static final int HMAC_KEY_LENGTH_BITS = 256;
    private static final int IV_LENGTH_BYTES = 16;
    private static final int MAC_LENGTH_BYTES = 32;
    /**
     * Without line wrapping, each Base64 part stays on one line and never contains ":", so the
     * text form splits back into exactly three parts.
     */
    private static final int BASE64_FLAGS = Base64.NO_WRAP;
    private static final String UTF_8 = "UTF-8";

    /**
     * A fresh random pair of keys.
     */
    public static SecretKeys generateKey() throws GeneralSecurityException {
        KeyGenerator keyGen = KeyGenerator.getInstance(CIPHER);
        keyGen.init(AES_KEY_LENGTH_BITS, new SecureRandom());
        SecretKey confidentialityKey = keyGen.generateKey();

        // The MAC key is filled straight from SecureRandom, giving 32 bytes, separate from the AES
        // key.
        byte[] integrityKeyBytes = new byte[HMAC_KEY_LENGTH_BITS / 8];
        new SecureRandom().nextBytes(integrityKeyBytes);
        SecretKey integrityKey = new SecretKeySpec(integrityKeyBytes, HMAC_ALGORITHM);

        return new SecretKeys(confidentialityKey, integrityKey);
    }

    /**
     * Reads back the byte form written by {@link SecretKeys#toByteArray()}.
     */
    public static SecretKeys keys(byte[] keyBytes) throws GeneralSecurityException {
        int confidentialityLength = AES_KEY_LENGTH_BITS / 8;
        // Only exactly 48 bytes are accepted, so null input or a blob from another key layout
        // fails here instead of yielding mismatched keys.
        if (keyBytes == null || keyBytes.length != confidentialityLength + HMAC_KEY_LENGTH_BITS / 8) {
            throw new GeneralSecurityException("invalid key length");
        }
        // The first 16 bytes become the AES key and the remaining 32 the MAC key, the same order
        // toByteArray writes.
        SecretKey confidentialityKey = new SecretKeySpec(
                Arrays.copyOfRange(keyBytes, 0, confidentialityLength), CIPHER);
        SecretKey integrityKey = new SecretKeySpec(
                Arrays.copyOfRange(keyBytes, confidentialityLength, keyBytes.length), HMAC_ALGORITHM);
        return new SecretKeys(confidentialityKey, integrityKey);
    }

    public static CipherTextIvMac encrypt(byte[] plaintext, SecretKeys secretKeys) throws GeneralSecurityException {
        // A new IV for every call means the same plaintext encrypted twice gives different
        // ciphertexts and MACs.
        byte[] iv = new byte[IV_LENGTH_BYTES];
        new SecureRandom().nextBytes(iv);
        Cipher aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        aesCipher.init(Cipher.ENCRYPT_MODE, secretKeys.getConfidentialityKey(), new IvParameterSpec(iv));
        byte[] cipherText = aesCipher.doFinal(plaintext);
        // Covering the IV as well as the ciphertext means a changed IV is also caught; decrypt
        // rebuilds this exact concatenation.
        byte[] mac = generateMac(CipherTextIvMac.ivCipherConcat(iv, cipherText), secretKeys.getIntegrityKey());
        return new CipherTextIvMac(cipherText, iv, mac);
    }

    /**
     * Throws GeneralSecurityException when the MAC does not match (wrong key or altered data).
     */
    public static String decryptString(CipherTextIvMac civ, SecretKeys secretKeys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        return new String(decrypt(civ, secretKeys), UTF_8);
    }

    private static byte[] decrypt(CipherTextIvMac civ, SecretKeys secretKeys) throws GeneralSecurityException {
        // Parts left short or empty by the lenient constructors fail here, before any MAC work.
        if (civ.getIv().length != IV_LENGTH_BYTES || civ.getMac().length != MAC_LENGTH_BYTES) {
            throw new GeneralSecurityException("malformed cipher text");
        }
        byte[] computedMac = generateMac(CipherTextIvMac.ivCipherConcat(civ.getIv(), civ.getCipherText()),
                secretKeys.getIntegrityKey());
        // AES runs only after the tag matches, so altered or foreign data never reaches the
        // cipher. A padding failure later still throws a GeneralSecurityException subtype.
        if (!MessageDigest.isEqual(computedMac, civ.getMac())) {
            throw new GeneralSecurityException("MAC stored in civ does not match computed MAC.");
        }
        Cipher aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        aesCipher.init(Cipher.DECRYPT_MODE, secretKeys.getConfidentialityKey(), new IvParameterSpec(civ.getIv()));
        return aesCipher.doFinal(civ.getCipherText());
    }

    private static byte[] generateMac(byte[] data, SecretKey integrityKey) throws GeneralSecurityException {
        Mac sha256Hmac = Mac.getInstance(HMAC_ALGORITHM);
        sha256Hmac.init(integrityKey);
        return sha256Hmac.doFinal(data);
    }

    /**
     * The encryption key and the MAC key.
     */
    public static class SecretKeys {
        private final SecretKey confidentialityKey;
        private final SecretKey integrityKey;

        public SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }

        public SecretKey getConfidentialityKey() {
            return confidentialityKey;
        }

        public SecretKey getIntegrityKey() {
            return integrityKey;
        }

        /**
         * Encryption key bytes followed by MAC key bytes.
         */
        public byte[] toByteArray() {
            // The encoded key bytes are 16 for AES and 32 for the MAC, so the result is the 48
            // bytes keys() expects.
            byte[] confidentiality = confidentialityKey.getEncoded();
            byte[] integrity = integrityKey.getEncoded();
            byte[] result = Arrays.copyOf(confidentiality, confidentiality.length + integrity.length);
            System.arraycopy(integrity, 0, result, confidentiality.length, integrity.length);
            return result;
        }
    }

    /**
     * Ciphertext with its IV and MAC. Input that is too short or malformed is kept as it is, so
     * decryption rejects it with a GeneralSecurityException.
     */
    public static class CipherTextIvMac {
        private final byte[] cipherText;
        private final byte[] iv;
        private final byte[] mac;

        public CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        /**
         * Reads the byte form iv + mac + ciphertext.
         */
        public CipherTextIvMac(byte[] ivMacCipherText) {
            // Lengths are clamped instead of checked. For example, 100 bytes give a 16-byte IV, a
            // 32-byte MAC and a 52-byte ciphertext. Ten bytes give a 10-byte IV with the other two
            // parts empty, and null gives three empty arrays.
            int length = ivMacCipherText == null ? 0 : ivMacCipherText.length;
            int ivEnd = Math.min(IV_LENGTH_BYTES, length);
            int macEnd = Math.min(IV_LENGTH_BYTES + MAC_LENGTH_BYTES, length);
            byte[] source = ivMacCipherText == null ? new byte[0] : ivMacCipherText;
            iv = Arrays.copyOfRange(source, 0, ivEnd);
            mac = Arrays.copyOfRange(source, ivEnd, macEnd);
            cipherText = Arrays.copyOfRange(source, macEnd, length);
        }

        /**
         * Reads the text form "iv:mac:ciphertext", each part in Base64.
         */
        public CipherTextIvMac(String base64IvMacCipherText) {
            // All three parts stay empty unless the split yields exactly three pieces. For
            // example, "a:b" or "a:b:c:d" give empty arrays, and a piece that is not valid Base64
            // is emptied on its own.
            String[] parts = base64IvMacCipherText == null ? new String[0] : base64IvMacCipherText.split(":");
            byte[][] decoded = new byte[3][];
            for (int i = 0; i < decoded.length; i++) {
                decoded[i] = new byte[0];
                if (parts.length == decoded.length) {
                    try {
                        decoded[i] = Base64.decode(parts[i], BASE64_FLAGS);
                    } catch (IllegalArgumentException e) {
                        decoded[i] = new byte[0];
                    }
                }
            }
            iv = decoded[0];
            mac = decoded[1];
            cipherText = decoded[2];
        }

        public byte[] getCipherText() {
            return cipherText;
        }

        public byte[] getIv() {
            return iv;
        }

        public byte[] getMac() {
            return mac;
        }

        /**
         * IV first, then ciphertext; encrypt and decrypt must use this same order or every MAC
         * check fails.
         */
        static byte[] ivCipherConcat(byte[] iv, byte[] cipherText) {
            byte[] combined = Arrays.copyOf(iv, iv.length + cipherText.length);
            System.arraycopy(cipherText, 0, combined, iv.length, cipherText.length);
            return combined;
        }

        /**
         * Writes iv, mac, then ciphertext, the layout the byte-array constructor reads back.
         */
        public byte[] toByteArray() {
            byte[] result = Arrays.copyOf(iv, iv.length + mac.length + cipherText.length);
            System.arraycopy(mac, 0, result, iv.length, mac.length);
            System.arraycopy(cipherText, 0, result, iv.length + mac.length, cipherText.length);
            return result;
        }

        @Override
        public String toString() {
            // Produces the text form read by the String constructor.
            return Base64.encodeToString(iv, BASE64_FLAGS) + ":"
                    + Base64.encodeToString(mac, BASE64_FLAGS) + ":"
                    + Base64.encodeToString(cipherText, BASE64_FLAGS);
        }
    }
}
