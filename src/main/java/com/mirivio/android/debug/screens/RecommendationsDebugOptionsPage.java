/*
 * Debug page for recommendations that first points its preferences at a dedicated
 * shared-preferences file. Its entries open the recommendations table viewer, delete all stored
 * recommendations, run a recommendation fetch task directly, or relaunch the sync service with its
 * recommendation check times reset.
 */
package com.mirivio.android.debug.screens;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mirivio.android.providers.DebugDbTableListActivity;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.sync.GetRecommendationsTask;
import com.mirivio.android.sync.SyncService;
import com.mirivio.android.tw.R;

public class RecommendationsDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences (PreferenceFragment fragment) {
        // This must come before the XML inflation so that the inflated preferences persist to the
        // recommendationPrefs file instead of the default one.
        fragment.getPreferenceManager().setSharedPreferencesName ("recommendationPrefs");
        fragment.addPreferencesFromResource (R.xml.recommendations_debug_options);
        Preference recordTableView = fragment.findPreference (getString (R.string.show_recommendations_table));
        recordTableView.setOnPreferenceClickListener((Preference preference) -> {
            Intent intent = new Intent (RecommendationsDebugOptionsPage.this, DebugDbTableListActivity.class);
            intent.putExtra("TABLE_NAME_KEY", "Recommendations");
            startActivity (intent);
            return true;
        });

        Preference clearRecommendationsPref = fragment.findPreference(getString(R.string.page_settings_debug_options_clear_recommendations));
        clearRecommendationsPref.setOnPreferenceClickListener((Preference preference) -> {
            // The delete runs synchronously inside the click handler, unlike the fetch below,
            // which is submitted as a task.
            RecommendationProvider.getInstance().deleteAllRecommendations();
            return true;
        });

        Preference syncRecommendationsPref = fragment.findPreference(getString(R.string.debug_options_sync_recommendations));
        syncRecommendationsPref.setOnPreferenceClickListener((Preference preference) -> {
            new GetRecommendationsTask().submit();
            return true;
        });

        final Preference startServicePref = fragment.findPreference(getString(R.string.debug_options_start_sync_service));
        startServicePref.setOnPreferenceClickListener((Preference preference)->{
            // All three recommendation actions have their check times reset before the service
            // launches, so the reset is in place when it starts; inside the lambda, this is the
            // enclosing page used as the Context.
            SyncService.resetCheckTime("ACTION_GET_RECOMMENDATIONS");
            SyncService.resetCheckTime("ACTION_CHECK_NEW_RECOMMENDATIONS");
            SyncService.resetCheckTime("ACTION_GET_REC_MERCH_ITEMS");
            SyncService.launchService(this);
            return true;
        });
    }

}
