/*
 * Keeps a string-set setting in SharedPreferences under its key, and emits to valueChangeSubject
 * only when a put changes the set's contents.
 */
package com.mirivio.android.providers.settings;

import org.apache.commons.lang.ObjectUtils;

import java.util.HashSet;
import java.util.Set;

class StringSetPreferenceHandler extends PreferenceHandler<Set<String>> {
    StringSetPreferenceHandler(String key, Set<String> defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected void put(Set<String> newValue) {
        // Set equality ignores order, so a put of the same strings in another order emits nothing.
        Set<String> oldValue = get();
        preferences.edit().putStringSet(key, newValue).apply();
        if (!ObjectUtils.equals(oldValue, newValue)) {
            valueChangeSubject.onNext(newValue);
        }
    }

    /**
     * A copy, so callers may change it; SharedPreferences' own set must stay as it is.
     */
    @Override
    protected Set<String> get() {
        return new HashSet<>(preferences.getStringSet(key, defaultValue));
    }
}
