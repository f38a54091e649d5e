/*
 * Debug preference screen for pricing that lets the user set how many minutes from now the next
 * user-profile fetch is scheduled.
 */
package com.mirivio.android.debug.screens;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.format.DateUtils;

import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.tw.R;

public class PriceDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(final PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.price_debug_options);

        // wire up get user profile interval pref
        final Preference userProfileInterval = fragment.findPreference(getString(R.string.debug_options_get_user_profile_interval));
        // Returning false rejects the edit, so the stored value stays as it was; returning true
        // lets the preference save the new text.
        userProfileInterval.setOnPreferenceChangeListener((preference, newValue) -> {
            try {
                // Non-numeric text, including an empty field, makes Integer.valueOf throw
                // NumberFormatException, which lands in the catch and rejects the value.
                int time = Integer.valueOf(newValue.toString());
                // MINUTE_IN_MILLIS is a long, so the product is a long: 30 minutes gives
                // 1,800,000 ms without int overflow.
                long delta = time * DateUtils.MINUTE_IN_MILLIS;
                // A negative entry still parses and gives a date before now.
                long nextDate = System.currentTimeMillis() + delta;
                UserProvider.getInstance().setNextUpdateDate(nextDate);
            } catch (Exception e) {
                return false;
            }
            return true;
        });
    }

}
