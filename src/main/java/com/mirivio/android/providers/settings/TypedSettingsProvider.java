/*
 * Declares the operations of one typed preference: get, put, reset, isFte, file write and handler
 * creation.
 */
package com.mirivio.android.providers.settings;

interface TypedSettingsProvider<K, T extends PreferenceHandler<K>> {
    T createPreferenceHandler(String key, K defaultValue);
    K get();
    void put(K value);
    boolean isFte();
    void reset();
    void writeToFile();
}
