/*
 * Builds a ContentValues whose entries are all stored as encrypted strings. Each put chooses the
 * AES provider when SecureDB reports it is initialized and the legacy EncryptionProvider
 * otherwise. The constructor fetches the legacy provider only when SecureDB is not initialized.
 * Every put returns this so calls can be chained before getContentValues hands back the
 * accumulated map.
 */
package com.brarilia.common.database;

import android.content.ContentValues;

import com.brarilia.common.security.new_aes.EncryptionProviderAes;

public class EncryptedContentValues {

    private ContentValues mContentValues = new ContentValues();
    private EncryptionProvider mEncryptionProvider;

    public EncryptedContentValues() {
        if (!SecureDB.isInitialized()) {
            mEncryptionProvider = EncryptionProvider.getInstance();
        }

    }

    public EncryptedContentValues put(String key, String value) {
        if (SecureDB.isInitialized()) {
            mContentValues.put(key, EncryptionProviderAes.getInstance().encryptToString(value));
        } else {
            // The legacy provider also takes the column key, which it hashes into the IV, so the
            // same key must be passed when decrypting.
            mContentValues.put(key, mEncryptionProvider.encrypt(value, key));
        }

        return this;
    }

    public EncryptedContentValues put(String key, long value) {
        if (SecureDB.isInitialized()) {
            // Numbers are stored as decimal text, so 42 is encrypted as the string "42" and must
            // be parsed back after decryption.
            mContentValues.put(key, EncryptionProviderAes.getInstance().encryptToString(String.valueOf(value)));
        } else {

            mContentValues.put(key, mEncryptionProvider.encrypt(String.valueOf(value), key));
        }

        return this;
    }

    public EncryptedContentValues put(String key, byte[] value) {
        if (SecureDB.isInitialized()) {
            mContentValues.put(key, EncryptionProviderAes.getInstance().encryptToString(value));
        } else {
            mContentValues.put(key, mEncryptionProvider.encrypt(value, key));
        }

        return this;
    }

    public ContentValues getContentValues() {
        return mContentValues;
    }
}
