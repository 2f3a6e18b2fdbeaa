/*
 * Exercises DiskLruCache through CacheEntry in a temporary folder that the JUnit rule creates and
 * removes for each test. put opens an editor for a key, writes the bytes and commits. read takes a
 * snapshot, returns null for a missing key, and closes the snapshot after copying the data. open
 * takes the directory, a version number, a value count and a byte budget.
 */
package com.talretor.securebrowser.vpn.controller.network.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskLruCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void put(DiskLruCache cache, String key, String text) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        new CacheEntry(text.getBytes(StandardCharsets.UTF_8)).writeTo(editor);
        editor.commit();
    }

    private static byte[] read(DiskLruCache cache, String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        if (snapshot == null) {
            return null;
        }
        byte[] data = new CacheEntry(snapshot).getResponseData();
        // The snapshot is closed once its bytes have been copied out.
        snapshot.close();
        return data;
    }

    @Test
    public void storedAnswerIsReadBackAfterReopening() throws IOException {
        File dir = folder.getRoot();
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 1024);
        put(cache, "traffic", "{\"used\":5}");

        // A second cache opened on the same directory sees the committed entry, so a commit lands
        // on disk and not only in the first instance.
        assertArrayEquals("{\"used\":5}".getBytes(StandardCharsets.UTF_8), read(DiskLruCache.open(dir, 1, 1, 1024), "traffic"));
        assertNull(read(cache, "regions"));
    }

    @Test
    public void aKeyBeingEditedCannotBeEditedTwice() throws IOException {
        DiskLruCache cache = DiskLruCache.open(folder.getRoot(), 1, 1, 1024);

        assertNotNull(cache.edit("license"));
        // While the first editor for a key is still open, a second edit of the same key returns
        // null.
        assertNull(cache.edit("license"));
    }

    @Test
    public void leastRecentlyUsedEntryGoesWhenFull() throws IOException {
        // The budget is 10 bytes, and each text written below is 6 bytes, so the two cannot both
        // be kept.
        DiskLruCache cache = DiskLruCache.open(folder.getRoot(), 1, 1, 10);
        put(cache, "old", "123456");
        // The old entry's value file, named as the key plus value index 0, is backdated by a
        // minute before the second put.
        new File(folder.getRoot(), "old.0").setLastModified(System.currentTimeMillis() - 60000);
        put(cache, "new", "abcdef");

        assertNull(read(cache, "old"));
        assertNotNull(read(cache, "new"));
    }

    @Test
    public void anotherAppVersionStartsEmpty() throws IOException {
        put(DiskLruCache.open(folder.getRoot(), 1, 1, 1024), "user", "{}");

        // Reopening the folder with version 2 finds nothing that was written under version 1.
        assertNull(read(DiskLruCache.open(folder.getRoot(), 2, 1, 1024), "user"));
    }
}
