/*
 * Stores response text in a disk LRU cache in the app's external cache directory, keyed by a
 * cleaned form of the URL. initialisingCache(0) must run first. Until it does, lookups return null
 * and stores are skipped.
 */
package com.talretor.securebrowser.vpn.controller.network.eventManeger;

import android.content.Context;
import android.util.Log;

import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.controller.network.cache.CacheEntry;
import com.talretor.securebrowser.vpn.controller.network.cache.DiskLruCache;
import com.talretor.securebrowser.vpn.controller.network.cache.LruCache;

import java.io.IOException;

public class EventManeger {

    private static EventManeger instance = null;
    /**
     * One value stream for each cache key.
     */
    private static final int DISK_CACHE_VALUE_COUNT = 1;

    /**
     * Limits the cache to 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10;
    private static final int DISK_CACHE_VERSION = 1;

    private String TAG = "Class : EventManager";
    LruCache<String, Response> lruCache = null;
    DiskLruCache diskCache = null;
    Context context = null;

    public static EventManeger getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new EventManeger();
        return instance;
    }

    public Response getCacheValue(String url) {
         String cacheKey = url.replace("_", "").replaceAll("\\W", "");

        Response response = null;
        response = getDiskCacheData(cacheKey);

        return response;
    }

    public Response getDiskCacheData(String key){

        Response responseElement = null;
        try {
            // If diskCache is still null, the exception is caught below and null is returned.
            DiskLruCache.Snapshot snapShot = diskCache.get(key);
            if (snapShot != null) {
                CacheEntry entry = new CacheEntry(snapShot);
                // The snapshot is closed only after CacheEntry has been built from it.
                snapShot.close();
                // The bytes are decoded with the platform default charset.
                String responseText = new String(entry.responseData);
                responseElement = new Response();
                responseElement.setResponseBytes(entry.getResponseData());
                responseElement.setResponseText(responseText);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception in getting disk cache data: " + e.toString());
        }
        return responseElement;
    }

    public void initialisingCache(int key) {

        // only type 0 opens the disk cache
        if (key == 0) {
            try {
                // If opening fails, diskCache stays null, so later reads return null and writes
                // are skipped.
                diskCache = DiskLruCache.open(TalretorVPNApplication.getInstance().getExternalCacheDir(), DISK_CACHE_VERSION,
                        DISK_CACHE_VALUE_COUNT, DEFAULT_DISK_CACHE_SIZE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void putValuesInCache(Response result, String url, int cacheType) {

        // Uses the same key derivation as getCacheValue, so a stored entry can be found by the
        // same URL.
        String cacheKey = url.replace("_", "").replaceAll("\\W", "");
        CacheEntry cacheEntry = new CacheEntry(result.getResponseText().getBytes());

        if (diskCache != null) {
            try {
                DiskLruCache.Editor cacheEditor = diskCache.edit(cacheKey);
                // A null editor means no write is made for this key, and the call returns
                // silently.
                if (cacheEditor != null) {
                    cacheEntry.writeTo(cacheEditor);
                    // After commit the entry is visible to later get calls. An IOException is only
                    // printed.
                    cacheEditor.commit();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }



}
