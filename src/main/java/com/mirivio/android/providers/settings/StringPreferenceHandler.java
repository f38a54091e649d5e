/*
 * Keeps one string setting in SharedPreferences under its key, and emits to valueChangeSubject
 * only when a put changes the value.
 */
package com.mirivio.android.providers.settings;

import org.apache.commons.lang.ObjectUtils;

class StringPreferenceHandler extends PreferenceHandler<String> {
    StringPreferenceHandler(String key, String defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected void put(String newValue) {
        // The value is read before the write. So putting the same value emits nothing, and neither
        // does putting the default while the key is unset.
        String oldValue = get();
        preferences.edit().putString(key, newValue).apply();
        if (!ObjectUtils.equals(oldValue, newValue)) {
            valueChangeSubject.onNext(newValue);
        }
    }

    @Override
    protected String get() {
        return preferences.getString(key, defaultValue);
    }
}
