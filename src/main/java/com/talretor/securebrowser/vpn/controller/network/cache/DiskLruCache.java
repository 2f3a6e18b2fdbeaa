/*
 * Stores entries as plain files and treats each file's last-modified time as its recency. open
 * compares the version file and wipes the entry files when it differs; get opens every value of a
 * key and touches it; edit reserves a key in the shared editing set, the Editor writes .tmp files,
 * and commit releases the key, renames them over the old values and trims the folder to maxSize.
 * get, edit and commit synchronize on the cache, so the editing set and the renames are not
 * interleaved.
 */
package com.talretor.securebrowser.vpn.controller.network.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * A size-bounded cache of files in one folder: value i of key k is the file "k.i". An edit writes "k.i.tmp" files
 * that replace the entry on commit; when the folder holds more than maxSize bytes the least recently used entries
 * are removed. A different appVersion or valueCount empties the cache.
 */
public final class DiskLruCache {

    /**
     * Its name has no numeric index, so the entry-file pattern never matches it: open and
     * trimToSize neither delete it nor count its size.
     */
    private static final String VERSION_FILE = "cache.version";
    private static final String TMP = ".tmp";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /**
     * Keys whose Editor has not committed yet; edit returns null for them instead of a second
     * Editor.
     */
    private final Set<String> editing = new HashSet<>();

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (directory == null) {
            throw new IOException("no cache directory");
        }
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        File versionFile = new File(directory, VERSION_FILE);
        // For example appVersion 3 with valueCount 2 stores "3 2"; a change in either number, or a
        // missing version file, deletes every entry file, unfinished .tmp ones included.
        String version = appVersion + " " + valueCount;
        if (!versionFile.exists()
                || !version.equals(new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8))) {
            for (File file : cache.entryFiles()) {
                file.delete();
            }
            Files.write(versionFile.toPath(), version.getBytes(StandardCharsets.UTF_8));
        }
        return cache;
    }

    /**
     * Returns null when any of the valueCount files is missing, so a half-stored entry reads as
     * absent.
     */
    public synchronized Snapshot get(String key) throws IOException {
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                File file = valueFile(key, i, false);
                ins[i] = new FileInputStream(file);
                // Touching the file marks it recently used, which moves it toward the end of
                // trimToSize's deletion order.
                file.setLastModified(System.currentTimeMillis());
            }
        } catch (FileNotFoundException e) {
            for (InputStream in : ins) {
                if (in != null) {
                    in.close();
                }
            }
            return null;
        }
        return new Snapshot(ins);
    }

    public synchronized Editor edit(String key) {
        if (!editing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    private File valueFile(String key, int index, boolean tmp) {
        return new File(directory, key + "." + index + (tmp ? TMP : ""));
    }

    private File[] entryFiles() {
        // Matches word characters, a dot, a number and an optional ".tmp": "abc.0" and "abc.0.tmp"
        // match, while files of keys with other characters such as '-' are left out of this
        // listing.
        File[] files = directory.listFiles((dir, name) -> name.matches("\\w+\\.\\d+(\\.tmp)?"));
        return files != null ? files : new File[0];
    }

    private synchronized void commit(String key) throws IOException {
        // Released first, so the key can be edited again even when this commit throws.
        editing.remove(key);
        // Every value is checked before any rename, so a missing value leaves the previous entry
        // untouched.
        for (int i = 0; i < valueCount; i++) {
            if (!valueFile(key, i, true).exists()) {
                throw new IllegalStateException("value " + i + " of " + key + " was not written");
            }
        }
        for (int i = 0; i < valueCount; i++) {
            File clean = valueFile(key, i, false);
            // Deleted first because File.renameTo onto an existing file depends on the platform.
            clean.delete();
            if (!valueFile(key, i, true).renameTo(clean)) {
                throw new IOException("cannot store " + clean);
            }
        }
        trimToSize();
    }

    private void trimToSize() {
        File[] files = entryFiles();
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        // Oldest modification first; .tmp files of running edits count toward the total but are
        // never deleted here. E.g. maxSize 100 with files of 60 (older) and 50 bytes: the 60-byte
        // file is deleted and the loop stops at 50.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && size > maxSize; i++) {
            if (!files[i].getName().endsWith(TMP)) {
                size -= files[i].length();
                files[i].delete();
            }
        }
    }

    /** The values of one entry as they were when it was read. */
    public static final class Snapshot {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        /**
         * Closes every value stream; call it once reading is done.
         */
        public void close() throws IOException {
            for (InputStream in : ins) {
                in.close();
            }
        }
    }

    /** Writes the values of one entry; they become visible on commit. */
    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws FileNotFoundException {
            // Writes this value's .tmp file; it replaces the stored value only when commit
            // succeeds.
            return new FileOutputStream(valueFile(key, index, true));
        }

        public void commit() throws IOException {
            DiskLruCache.this.commit(key);
        }
    }
}
