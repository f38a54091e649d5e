package com.mirivio.android.providers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps values in memory by key. The cache is filled by populateCache on the first access, and
 * again on the first access after clearCache.
 */
public abstract class CachingProvider<K, V> {
	private final Map<K, V> cache = new HashMap<K, V>();
	private boolean populated;

	public abstract void populateCache();

	private void ensurePopulated() {
		if (!populated) {
			populated = true;
			populateCache();
		}
	}

	protected synchronized V getFromCache(K key) {
		ensurePopulated();
		return cache.get(key);
	}

	protected synchronized void putToCache(K key, V value) {
		ensurePopulated();
		cache.put(key, value);
	}

	protected synchronized void removeFromCache(K key) {
		ensurePopulated();
		cache.remove(key);
	}

	protected synchronized Collection<V> getCachedValues() {
		ensurePopulated();
		return new ArrayList<V>(cache.values());
	}

	protected synchronized void clearCache() {
		cache.clear();
		populated = false;
	}
}
