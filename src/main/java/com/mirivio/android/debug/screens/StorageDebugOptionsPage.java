/*
 * Debug preferences page built entirely from the storage debug options XML resource, with no click
 * handlers attached.
 */
package com.mirivio.android.debug.screens;

import android.preference.PreferenceFragment;

import com.mirivio.android.tw.R;

public class StorageDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(PreferenceFragment pf) {
        pf.addPreferencesFromResource(R.xml.storage_debug_options);
    }
}
