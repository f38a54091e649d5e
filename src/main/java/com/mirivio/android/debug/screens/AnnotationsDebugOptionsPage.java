/*
 * Inflates the annotations debug screen and adds click actions to five entries. The actions clear
 * the highlights table, mark every highlight for deletion, reset the last annotations sync time,
 * request the user's annotations, and send unsent highlights. Each action runs directly on click,
 * with no confirmation step.
 */
package com.mirivio.android.debug.screens;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.tw.R;

public class AnnotationsDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.annotations_debug_options);

        // Each key comes from a string resource that must match a key in
        // annotations_debug_options. If no preference has that key, findPreference returns null
        // and the listener call that follows throws.
        Preference clearHighlights = fragment.findPreference(getString(R.string.page_settings_debug_options_clear_all_highlights));
        clearHighlights.setOnPreferenceClickListener(preference -> {
            contentProvider.clearHighlightsTable();
            // Returning true tells the preference framework that the click was handled.
            return true;
        });

        Preference deleteHighlights = fragment.findPreference(getString(R.string.page_settings_debug_options_delete_all_highlights));
        deleteHighlights.setOnPreferenceClickListener(preference -> {
            // Unlike the clear action above, this marks rows for deletion rather than emptying the
            // table.
            contentProvider.markAllHighlightsForDeletion();
            return true;
        });

        Preference resetLastAnnotationsSyncTime = fragment.findPreference(getString(R.string.page_settings_debug_options_reset_last_annotations_sync_time));
        resetLastAnnotationsSyncTime.setOnPreferenceClickListener(preference -> {
            // The stored value becomes 0L rather than being removed.
            SettingsProvider.LongPrefs.SETTINGS_LAST_ANNOTATIONS_SYNC_TIME.put(0L);
            return true;
        });

        Preference getAnnotations = fragment.findPreference(getString(R.string.debug_options_get_annotations));
        getAnnotations.setOnPreferenceClickListener(preference -> {
            SocialRequestHelper.getInstance().getUserAnnotations();
            return true;
        });

        Preference sendUnsentAnnotations = fragment.findPreference(getString(R.string.debug_options_send_unsent_highlights));
        sendUnsentAnnotations.setOnPreferenceClickListener(preference -> {
            SocialRequestHelper.getInstance().sendUnsentHighlights();
            return true;
        });
    }
}
