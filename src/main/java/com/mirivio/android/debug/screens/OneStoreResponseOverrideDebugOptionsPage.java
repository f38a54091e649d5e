/*
 * Debug preference screen for overriding store API responses: it inflates its XML, then fills in
 * the override preference's summary with the directory and file names used for overrides.
 */
package com.mirivio.android.debug.screens;

import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

public class OneStoreResponseOverrideDebugOptionsPage extends AbstractPreferencesPage {

    /**
     * Resolved once, when the class is initialised, from the absolute path of the external storage
     * root.
     */
    public final static String OVERRIDE_FILES_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

    @Override
    protected void loadPreferences(PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.os_response_override_debug_options);
        setupLibrarySyncPref(fragment);
    }

    private void setupLibrarySyncPref(PreferenceFragment fragment) {
        final Preference overrideLibrarySyncPref = fragment.findPreference(getString(R.string.debug_options_override_api_responses));
        // Five format arguments go in this order: the directory, then two pairs of endpoint path
        // and file name; the access path holds a regex, .*, that matches any value in that path
        // segment.
        overrideLibrarySyncPref.setSummary(Application.getContext().getString(R.string.debug_options_override_library_sync_summary, OVERRIDE_FILES_DIR, "/v1/library/sync", "sync_override.json", "/v1/products/books/.*/access", "access.json"));
    }
}
