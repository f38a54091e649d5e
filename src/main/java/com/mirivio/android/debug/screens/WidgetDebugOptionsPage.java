/*
 * Debug page that loads the widget debug preferences from XML and attaches two click actions: one
 * wipes the stored widget preferences and then refreshes widgets with true, the other only
 * refreshes widgets with false.
 */
package com.mirivio.android.debug.screens;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mirivio.android.tw.R;
import com.mirivio.android.widget.WidgetHelper;
import com.mirivio.android.widget.WidgetPrefs;

public class WidgetDebugOptionsPage extends AbstractPreferencesPage {
    @Override
    protected void loadPreferences(PreferenceFragment prefFragment) {
        prefFragment.addPreferencesFromResource(R.xml.widget_debug_options);

        Preference resetWidgetSize = prefFragment.findPreference(getString(R.string.page_settings_debug_options_reset_widget_data));
        resetWidgetSize.setOnPreferenceClickListener(preference -> {
            WidgetPrefs.getInstance().clear();
            WidgetHelper.INSTANCE.updateWidgets(true);
            return true;
        });

        Preference forceEmptyState = prefFragment.findPreference(getString(R.string.debug_options_widget_force_empty_state));
        forceEmptyState.setOnPreferenceClickListener(preference -> {
            WidgetHelper.INSTANCE.updateWidgets(false);
            // Returning false reports the click as unhandled, so the preference's own click
            // behaviour still runs after the refresh.
            return false;
        });
    }
}
