package com.talretor.securebrowser.vpn.controller.network.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory cache that keeps at most maxSize entries and drops the least recently used one first.
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {

    private final int maxSize;

    public LruCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
