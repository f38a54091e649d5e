package com.mirivio.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps only its most recently used entries, dropping the least recently used one
 * when it grows past its size.
 */
public class MRUCache<K, V> extends LinkedHashMap<K, V> {

    private final int maxEntries;

    public MRUCache(int maxEntries) {
        super(maxEntries + 1, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
