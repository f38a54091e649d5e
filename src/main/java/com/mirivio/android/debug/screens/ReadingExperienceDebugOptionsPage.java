/*
 * Debug preference screen for reading options: after inflating its XML, it wires two items that
 * each reset one stored value across all content.
 */
package com.mirivio.android.debug.screens;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mirivio.android.tw.R;

public class ReadingExperienceDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(final PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.reading_experience_debug_options);
        Preference resetImagesOnlyStatus = fragment.findPreference(getString(R.string.debug_options_reset_images_only_status));
        resetImagesOnlyStatus.setOnPreferenceClickListener(preference -> {
            // Both resets go through contentProvider, a member this class does not declare and so
            // inherits from its base class, and each is called directly from inside the click
            // listener.
            contentProvider.resetImagesOnlyStatusForAllContent();
            return true;
        });
        Preference resetRenditionSpreadType = fragment.findPreference(getString(R.string.debug_options_reset_rendition_spread_type_values));
        resetRenditionSpreadType.setOnPreferenceClickListener(preference -> {
            contentProvider.resetRenditionSpreadTypeForAllContent();
            return true;
        });
    }

}
