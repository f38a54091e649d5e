/*
 * A debug page with one action: it deletes content and files that are not in the library, using
 * the inherited contentProvider.
 */
package com.mirivio.android.debug.screens;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.tw.R;

public class FrictionlessReadingDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.frictionless_reading_debug);

        Preference clean = fragment.findPreference(getString(R.string.debug_options_frictionless_reading_clean));
        clean.setOnPreferenceClickListener(preference -> {
            (new StatelessAsyncTask() {

                @Override
                protected void doTask() {
                    // Runs inside a StatelessAsyncTask that is submitted from the click handler,
                    // rather than on the handler itself.
                    contentProvider.deleteNonLibraryContentsAndFiles();
                }

            }).submit();
            return true;
        });
    }

}
