package com.mirivio.android.providers.settings;

import org.apache.commons.lang.ObjectUtils;

class IntPreferenceHandler extends PreferenceHandler<Integer> {
    IntPreferenceHandler(String key, Integer defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected void put(Integer newValue) {
        Integer oldValue = get();
        preferences.edit().putInt(key, newValue).apply();
        if (!ObjectUtils.equals(oldValue, newValue)) {
            valueChangeSubject.onNext(newValue);
        }
    }

    @Override
    protected Integer get() {
        return preferences.getInt(key, defaultValue);
    }
}
