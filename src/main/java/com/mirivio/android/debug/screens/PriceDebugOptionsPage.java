package com.mirivio.android.debug.screens;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.tw.R;

public class PriceDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(final PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.price_debug_options);

        // wire up get user profile interval pref
        final Preference userProfileInterval = fragment.findPreference(getString(R.string.debug_options_get_user_profile_interval));
        userProfileInterval.setOnPreferenceChangeListener((preference, newValue) -> {
            try {
                int time = Integer.valueOf(newValue.toString());
                // The long literal makes the product a long, so 30 minutes gives 1,800,000 ms
                // without int overflow.
                long delta = time * 60000L;// convert minutes to millis
                long nextDate = System.currentTimeMillis() + delta;
                UserProvider.getInstance().setNextUpdateDate(nextDate);
            } catch (Exception e) {
                return false;
            }
            return true;
        });
    }

}
