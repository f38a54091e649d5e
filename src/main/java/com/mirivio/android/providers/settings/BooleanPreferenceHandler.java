/*
 * Stores a boolean preference under its key and notifies subscribers only when a write changes the
 * stored value.
 */
package com.mirivio.android.providers.settings;

import org.apache.commons.lang.ObjectUtils;

class BooleanPreferenceHandler extends PreferenceHandler<Boolean> {
    BooleanPreferenceHandler(String key, Boolean defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected void put(Boolean newValue) {
        // The old value is read before writing so that a change can be detected; apply updates
        // memory at once and writes to disk in the background.
        Boolean oldValue = get();
        preferences.edit().putBoolean(key, newValue).apply();
        if (!ObjectUtils.equals(oldValue, newValue)) {
            valueChangeSubject.onNext(newValue);
        }
    }

    @Override
    protected Boolean get() {
        return preferences.getBoolean(key, defaultValue);
    }
}
