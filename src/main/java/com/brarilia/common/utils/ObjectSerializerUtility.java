/*
 * Converts Serializable objects to Base64 text through Java serialization, and back. On reading,
 * the stream can be told to treat listed old class names as a given new class. It does this by
 * swapping class descriptors as they are read, so stored data survives a class rename.
 */
package com.brarilia.common.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.List;

public class ObjectSerializerUtility {
    private static final String TAG = ObjectSerializerUtility.class.getSimpleName();

    /**
     * A null object gives null. An IOException, such as a non-serializable field, is logged and
     * also gives null.
     */
    public static String serializeObjectToString(Serializable object) {
        String encoded = null;
        if(object != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(object);
                // Closing flushes the stream's buffered block data; reading the byte array before
                // this could give truncated output.
                objectOutputStream.close();
                // Base64.DEFAULT adds line breaks; decodeBytes uses the same flag, so they are
                // accepted on decode.
                encoded = encodeBytes(byteArrayOutputStream.toByteArray());
            }
            catch (IOException e) {
                Log.e(TAG, "Unable to serialize object " + e);
            }
        }
        return encoded;
    }

    public static Object deserializeStringToObject(String serializedStr) {
        // Passing nulls turns off class remapping.
        return deserializeStringToObject(serializedStr, null, null);
    }

    public static Object deserializeStringToObject(String serializedStr, List<String> oldSerializableClassNameList,
            Class<?> newSerializableClass) {
        Object newObject = null;
        // Null or empty input returns null without decoding.
        if(serializedStr != null && !TextUtils.isEmpty(serializedStr)) {
            try {
                // Invalid Base64 throws IllegalArgumentException, which none of the catches below
                // handle, so it reaches the caller.
                byte[] bytes = decodeBytes(serializedStr);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

                ObjectInputStream objectInputStream;
                // Remapping applies only when both the name list and the new class are given; if
                // either is null, a plain stream is used.
                if (oldSerializableClassNameList != null && newSerializableClass != null) {
                    objectInputStream = new CustomObjectInputStream(byteArrayInputStream, oldSerializableClassNameList, newSerializableClass);
                } else {
                    objectInputStream = new ObjectInputStream(byteArrayInputStream);
                }
                // Reads a single object, which the caller must cast. Every caught failure leaves
                // the result null.
                newObject = objectInputStream.readObject();
            }
            catch (ClassNotFoundException e) {
                Log.e(TAG, "Unable to deserialize string " + e);
            }
            catch (StreamCorruptedException e) {
                Log.e(TAG, "Unable to deserialize string " + e);
            }
            catch (IOException e) {
                Log.e(TAG, "Unable to deserialize string " + e);
            }
        }
        return newObject;
    }

    private static String encodeBytes(byte[] buffer) {
        return new String(Base64.encode(buffer, Base64.DEFAULT));
    }

    private static byte[] decodeBytes(String encodedBytes) {
        return Base64.decode(encodedBytes, Base64.DEFAULT);
    }

    private static class CustomObjectInputStream extends ObjectInputStream {

        private List<String> mOldSerializableClassNameList;

        private final Class<?> mNewSerializableClass;

        public CustomObjectInputStream(InputStream in, List<String> oldSerializableClasses, Class<?> newSerializableClass) throws IOException {
            super(in);
            mOldSerializableClassNameList = oldSerializableClasses;
            mNewSerializableClass = newSerializableClass;
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
            // Names must match exactly. The returned local descriptor is then used to read the
            // stream's field data, so the old and new classes need matching serializable fields.
            if (mOldSerializableClassNameList.contains(resultClassDescriptor.getName())) {
                resultClassDescriptor = ObjectStreamClass.lookup(mNewSerializableClass);
            }
            return resultClassDescriptor;
        }
    }
}
