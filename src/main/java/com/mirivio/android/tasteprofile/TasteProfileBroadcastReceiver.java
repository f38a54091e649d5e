package com.mirivio.android.tasteprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirivio.android.providers.settings.SettingsProvider;

/**
 * Set-up of the taste profile from outside the app (the device's first-run): keeps whether the
 * user is new and the country, then opens the taste profile overview.
 */
public class TasteProfileBroadcastReceiver extends BroadcastReceiver {

    public static final String TASTE_PROFILE_SETUP_ACTION = "com.mirivio.android.tw.TASTE_PROFILE_SETUP";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TASTE_PROFILE_SETUP_ACTION.equals(intent.getAction())) {
            return;
        }
        SettingsProvider.BooleanPrefs.SETTINGS_TASTE_PROFILE_FROM_OOB.put(true);
        SettingsProvider.BooleanPrefs.SETTINGS_TASTE_PROFILE_NEW_USER.put(intent.getBooleanExtra("com.garridex.NEW_USER", false));
        SettingsProvider.StringPrefs.SETTINGS_TASTE_PROFILE_COUNTRY.put(intent.getStringExtra("com.garridex.COUNTRY"));
        Intent overview = new Intent(context, TasteProfileOverview.class);
        overview.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(overview);
    }
}
