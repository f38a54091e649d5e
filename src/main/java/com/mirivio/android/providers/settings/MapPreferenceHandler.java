package com.mirivio.android.providers.settings;

import com.google.gson.Gson;

import org.apache.commons.lang.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the map as one JSON object under its key.
 */
class MapPreferenceHandler<K, V> extends PreferenceHandler<Map<K, V>> {
    private static final Gson GSON = new Gson();

    MapPreferenceHandler(String key, Map<K, V> defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected void put(Map<K, V> newValue) {
        Map<K, V> oldValue = get();
        preferences.edit().putString(key, GSON.toJson(newValue)).apply();
        if (!ObjectUtils.equals(oldValue, newValue)) {
            valueChangeSubject.onNext(newValue);
        }
    }

    /**
     * A new map on every call, so callers may change it.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Map<K, V> get() {
        String json = preferences.getString(key, null);
        if (json == null) {
            return new HashMap<>(defaultValue);
        }
        return new HashMap<K, V>(GSON.fromJson(json, HashMap.class));
    }
}
