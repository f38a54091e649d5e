/*
 * Keeps two boolean flags in a private shared-preferences store: whether a storage migration is
 * pending, and whether internal storage is in use. A lazily created singleton reads each flag,
 * returning false when it has never been set, and writes it through an editor with apply, which
 * saves the change in the background.
 */
package com.mirivio.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirivio.android.Application;

public class StoragePrefs {
    private static StoragePrefs instance;
    private SharedPreferences prefs;

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one instance.
     */
    public static synchronized StoragePrefs getInstance() {
        if (instance == null) {
            instance = new StoragePrefs();
        }
        return instance;
    }

    private static final String STORAGE_PREFS_NEEDS_MIGRATION = "STORAGE_PREFS_NEEDS_MIGRATION";
    private static final String STORAGE_PREFS_USE_INTERNAL_STORAGE = "STORAGE_PREFS_USE_INTERNAL_STORAGE";

    /**
     * Needs the application context to be available before the first getInstance call.
     */
    private StoragePrefs() {
        prefs = Application.getContext().getSharedPreferences("STORAGE_PREFS", Context.MODE_PRIVATE);
    }

    public boolean useInternalStorage() {
        return prefs.getBoolean(STORAGE_PREFS_USE_INTERNAL_STORAGE, false);
    }

    public void setUseInternalStorage(boolean useInternalStorage) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(STORAGE_PREFS_USE_INTERNAL_STORAGE, useInternalStorage);
        editor.apply();
    }

    public boolean needsMigration() {
        return prefs.getBoolean(STORAGE_PREFS_NEEDS_MIGRATION, false);
    }

    public void setNeedsMigration(boolean needsMigration) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(STORAGE_PREFS_NEEDS_MIGRATION, needsMigration);
        editor.apply();
    }
}
