package com.mirivio.android.providers.settings;

import org.apache.commons.lang.ObjectUtils;

class FloatPreferenceHandler extends PreferenceHandler<Float> {
    FloatPreferenceHandler(String key, Float defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected void put(Float newValue) {
        Float oldValue = get();
        preferences.edit().putFloat(key, newValue).apply();
        if (!ObjectUtils.equals(oldValue, newValue)) {
            valueChangeSubject.onNext(newValue);
        }
    }

    @Override
    protected Float get() {
        return preferences.getFloat(key, defaultValue);
    }
}
