/*
 * A debug page that lets the loyalty membership be impersonated through a list preference. The
 * list holds a server-value label followed by every LoyaltyType. When the page is destroyed, it
 * sends a user-profile-loaded broadcast only if the chosen value differs from the one captured at
 * load.
 */
package com.mirivio.android.debug.screens;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mirivio.android.content.LoyaltyType;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.tw.R;

public class ImpersonationDebugOptionsPage extends AbstractPreferencesPage {

    private ListPreference mKoboLoveImpersonatePreference;
    private String mCurrentLoyaltyTypeString;

    @Override
    protected void loadPreferences(PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.impersonation_debug_options);
        mKoboLoveImpersonatePreference =
                (ListPreference) fragment.findPreference(getString(R.string.debug_options_impersonate_kobolove_membership));

        LoyaltyType[] loyaltyValues = LoyaltyType.values();
        // One extra slot, so that index 0 holds the server-value label; for example, 3 loyalty
        // types give 4 entries, with types at indices 1 to 3.
        String[] entries = new String[loyaltyValues.length + 1];
        entries[0] = getString(R.string.debug_server_value);
        for (int i = 0; i < loyaltyValues.length; i++) {
            entries[i + 1] = loyaltyValues[i].toString();
        }
        mKoboLoveImpersonatePreference.setEntries(entries);
        // Entries and values are the same strings, so the stored value is the display text itself.
        mKoboLoveImpersonatePreference.setEntryValues(entries);

        mCurrentLoyaltyTypeString = mKoboLoveImpersonatePreference.getValue();
        // With no stored value, index 0 (the server label) is selected; this keeps
        // mCurrentLoyaltyTypeString non-null for the equals call in onDestroy.
        if (mCurrentLoyaltyTypeString == null) {
            mKoboLoveImpersonatePreference.setValueIndex(0);
            mCurrentLoyaltyTypeString = mKoboLoveImpersonatePreference.getValue();
        }
        mKoboLoveImpersonatePreference.setSummary(mCurrentLoyaltyTypeString);

        mKoboLoveImpersonatePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // Keeps the summary in step with each new choice, since the summary set above reflects
            // only the value at load.
            preference.setSummary(newValue.toString());
            return true;
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        String newLoyaltyTypeString = mKoboLoveImpersonatePreference.getValue();
        // Compares against the value captured in loadPreferences, so changing the value and then
        // changing it back sends nothing.
        if (!mCurrentLoyaltyTypeString.equals(newLoyaltyTypeString)) {
            Intent profileLoadedIntent = new Intent(UserProvider.LOADED_USER_PROFILE);
            profileLoadedIntent.putExtra("LOYALTY_TYPE_CHANGED_INTENT_PARAM", true);
            sendBroadcast(profileLoadedIntent);
        }
    }

}
