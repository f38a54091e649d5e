/*
 * Debug preferences page with three actions on the taste profile. It broadcasts setup settings
 * taken from DebugPrefs, starts the taste-profile screen through an implicit intent, and clears
 * the feedback table through the inherited contentProvider. Each click handler returns true to
 * mark the click handled.
 */
package com.mirivio.android.debug.screens;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.tasteprofile.TasteProfileBroadcastReceiver;
import com.mirivio.android.tasteprofile.TasteProfileOverview;
import com.mirivio.android.tw.R;

public class TasteProfileDebugOptionsPage extends AbstractPreferencesPage
{

    @Override
    protected void loadPreferences( PreferenceFragment pf )
    {
        pf.addPreferencesFromResource( R.xml.taste_profile_debug_options );

        Preference sendTasteProfileSettings = pf.findPreference( getString( R.string.debug_options_taste_profile_send_settings ) );
        sendTasteProfileSettings.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                // The broadcast carries the setup action and the default category. It has two
                // extras read from DebugPrefs at click time: a boolean new-user flag and a country
                // code. Whatever receivers match that action get the values current at the moment
                // of the click.
                Intent settingsIntent = new Intent( TasteProfileBroadcastReceiver.TASTE_PROFILE_SETUP_ACTION );
                settingsIntent.addCategory( Intent.CATEGORY_DEFAULT );
                settingsIntent.putExtra( "com.garridex.NEW_USER",
                                         DebugPrefs.getInstance().shouldLaunchTasteProfileAsNewUser() );
                settingsIntent.putExtra( "com.garridex.COUNTRY",
                                         DebugPrefs.getInstance().getTasteProfileCountryCode() );
                // Sent as an ordinary broadcast, so this handler does not wait for any receiver to
                // finish.
                sendBroadcast( settingsIntent );

                return true;
            }
        } );

        Preference launchTasteProfile = pf.findPreference( getString( R.string.debug_options_taste_profile_launch ) );
        launchTasteProfile.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                // The intent is implicit: it names only the launch action and the default
                // category. If no activity declares a matching filter, startActivity throws
                // ActivityNotFoundException.
                Intent tasteProfileIntent = new Intent( TasteProfileOverview.TASTE_PROFILE_LAUNCH_ACTION );
                tasteProfileIntent.addCategory( Intent.CATEGORY_DEFAULT );
                startActivity( tasteProfileIntent );
                return true;
            }
        } );

        Preference clearFeedbackTable = pf.findPreference( getString( R.string.debug_options_taste_profile_clear_feedback ) );
        clearFeedbackTable.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference preference )
            {
                // contentProvider is inherited from AbstractPreferencesPage. The table is cleared
                // right away, with no confirmation step.
                contentProvider.clearTasteProfileFeedbackTable();
                return true;

            }
        } );

    }


}
