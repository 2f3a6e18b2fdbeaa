/*
 * Moves one cached answer between a byte array and value 0 of a DiskLruCache entry: the Snapshot
 * constructor copies the stored bytes into memory, and writeTo streams them into an Editor's file.
 */
package com.talretor.securebrowser.vpn.controller.network.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The bytes of one cached answer, read from or written to the first value of a disk-cache entry.
 */
public class CacheEntry {

    public byte[] responseData;

    public CacheEntry(byte[] responseData) {
        this.responseData = responseData;
    }

    /**
     * Reads stream 0 to its end in 8192-byte chunks; the snapshot's streams stay open, so closing
     * them is up to the caller.
     */
    public CacheEntry(DiskLruCache.Snapshot snapshot) throws IOException {
        InputStream in = snapshot.getInputStream(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        responseData = out.toByteArray();
    }

    public byte[] getResponseData() {
        return responseData;
    }

    /**
     * Writing alone makes nothing visible: the caller must still call editor.commit().
     */
    public void writeTo(DiskLruCache.Editor editor) throws IOException {
        OutputStream out = editor.newOutputStream(0);
        try {
            out.write(responseData);
        } finally {
            out.close();
        }
    }
}
