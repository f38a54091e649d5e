/*
 * Base class for typed preferences in the shared settings store, each with a key, a default value
 * and a stream of changes.
 */
package com.mirivio.android.providers.settings;

import android.content.SharedPreferences;

import rx.subjects.PublishSubject;
import rx.subjects.Subject;

abstract class PreferenceHandler<T> {
    final SharedPreferences preferences = SettingsProvider.PREFERENCES;
    final String key;
    final T defaultValue;
    final Subject<T, T> valueChangeSubject;

    PreferenceHandler(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        // Serialized, so emissions from several threads reach subscribers one at a time.
        this.valueChangeSubject = PublishSubject.<T>create().toSerialized();
    }

    protected abstract T get();

    protected abstract void put(T value);

    void reset() {
        put(defaultValue);
    }

    void writeToFile() {
        // Writes the current value back; the boolean subclass emits nothing here, because the
        // value does not change.
        put(get());
    }
}
