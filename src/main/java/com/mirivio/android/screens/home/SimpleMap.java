package com.mirivio.android.screens.home;

/**
 * The few map operations an image cache offers its users.
 */
public interface SimpleMap<K, V> {

    boolean containsKey(K key);

    V get(K key);

    V put(K key, V value);
}
