/*
 * Debug preference screen that inflates the new-library options and wires a single item to clear
 * the stored current-reads cut-off time.
 */
package com.mirivio.android.debug.screens;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;

public class NewLibraryDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(final PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.new_library_debug_options);

        final Preference resetCutoff = fragment.findPreference(getString(R.string.debug_options_reset_current_reads_cutoff_time));
        resetCutoff.setOnPreferenceClickListener((preference) -> {
            // The setting is zeroed before the last-read change is broadcast with an empty string
            // and time 0, so anything reacting to that notice reads the already-cleared cut-off.
            SettingsProvider.LongPrefs.SETTINGS_CURRENT_READ_CUT_OFF_TIME.put(0L);
            BookDataContentChangedNotifier.notifyBookDateLastReadChanged(this, "", 0L);
            return true;
        });
    }
}
