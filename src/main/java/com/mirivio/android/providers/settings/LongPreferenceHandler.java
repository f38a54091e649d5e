package com.mirivio.android.providers.settings;

import org.apache.commons.lang.ObjectUtils;

class LongPreferenceHandler extends PreferenceHandler<Long> {
    LongPreferenceHandler(String key, Long defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected void put(Long newValue) {
        Long oldValue = get();
        preferences.edit().putLong(key, newValue).apply();
        if (!ObjectUtils.equals(oldValue, newValue)) {
            valueChangeSubject.onNext(newValue);
        }
    }

    @Override
    protected Long get() {
        return preferences.getLong(key, defaultValue);
    }
}
