/*
 * Settings screen that loads the awards wallpaper preferences XML into the AWARDS_LW_PREFS file
 * and fills the touch action list from AwardAction.
 */
package com.mirivio.android.wallpaper.awards;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.mirivio.android.debug.screens.AbstractPreferencesPage;
import com.mirivio.android.tw.R;

public class AwardsLiveWallpaperPrefActivity extends AbstractPreferencesPage {
    @Override
    protected void loadPreferences(PreferenceFragment fragment) {
        PreferenceManager preferenceManager = fragment.getPreferenceManager();
        // This must match the file AwardsLiveWallpaperPrefs opens. It must also be set before the
        // XML is added, so that the preferences read and write that file.
        preferenceManager.setSharedPreferencesName("AWARDS_LW_PREFS");
        fragment.addPreferencesFromResource(R.xml.awards_lw_settings);

        ListPreference touchActionPref = (ListPreference) fragment.findPreference(
                getString(R.string.awards_lw_pref_key_touch_action));
        // Entries and values both follow enum order, so label i pairs with value i.
        touchActionPref.setDefaultValue(AwardsLiveWallpaperPrefs.DEFAULT_TOUCH_ACTION.getPrefValue());
        touchActionPref.setEntries(AwardAction.getEntries(this));
        touchActionPref.setEntryValues(AwardAction.getEntryValues());
    }

    @Override
    protected String getPreferencesTitle() {
        return getString(R.string.settings);
    }
}
