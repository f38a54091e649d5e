/*
 * Debug preferences page for the taste-profile flow. One entry navigates to the taste-profile
 * screen; another resets stored progress: the answered-question count, the completion flag and the
 * saved questions.
 */
package com.mirivio.android.debug.screens;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;

public class TasteProfile2014DebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(PreferenceFragment pf) {
        pf.addPreferencesFromResource(R.xml.taste_profile_2014_debug);

        Preference launchTasteProfile = pf.findPreference(getString(R.string.debug_options_launch_taste_profile));
        launchTasteProfile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This page itself is passed as the navigation context.
                NavigationHelper.INSTANCE.goToTasteProfile(TasteProfile2014DebugOptionsPage.this, false);
                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference resetTasteProfile = pf.findPreference(getString(R.string.debug_options_clear_taste_profile));
        resetTasteProfile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The count is zeroed and the completion flag cleared before the helper resets the
                // questions. After this, stored settings show the profile as never started.
                SettingsProvider.IntPrefs.SETTINGS_NUM_TASTE_PROFILE_QUESTIONS_ANSWERED.put(0);
                SettingsProvider.BooleanPrefs.SETTINGS_HAS_COMPLETED_TASTE_PROFILE.put(false);
                mSettingsHelper.resetTasteProfileQuestions();
                return true;
            }
        });
    }
}
