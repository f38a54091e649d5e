/*
 * Wires the reading-life debug preferences, inflated from an XML resource, to actions on the stats
 * and awards stores. Two entries open the database table viewer on the metric or awards table. One
 * earns every award in a background task. Two more wipe all reading-life data through
 * clearReadingLife, and the checkbox also switches sync and safety checks from the same flag. The
 * page itself serves as the Context for intents, toasts and UI-thread callbacks.
 */
package com.mirivio.android.debug.screens;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.providers.DebugDbTableListActivity;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.readinglife.awardsengine.AwardsEngine;
import com.mirivio.android.readinglife.awardsengine.AwardsProvider;
import com.mirivio.android.readinglife.statsengine.StatsProvider;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ReadingSessionManager;

public class ReadingLifeDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences (PreferenceFragment fragment) {
        fragment.addPreferencesFromResource (R.xml.reading_life_debug_options);

        // View stats
        Preference viewStatsPref = fragment.findPreference (getString(R.string.page_settings_reading_life_stats));
        viewStatsPref.setOnPreferenceClickListener( (Preference preference) -> {
            Intent intent = new Intent (ReadingLifeDebugOptionsPage.this, DebugDbTableListActivity.class);
            // The viewer reads this extra to decide which table to list; the awards entry below
            // differs only in this value.
            intent.putExtra("TABLE_NAME_KEY", "Countable_Metric");
            startActivity (intent);
            return true;
        });

        // View awards
        Preference viewAwardsPref = fragment.findPreference (getString(R.string.page_settings_reading_life_awards));
        viewAwardsPref.setOnPreferenceClickListener( (Preference preference) -> {
            Intent intent = new Intent (ReadingLifeDebugOptionsPage.this, DebugDbTableListActivity.class);
            intent.putExtra("TABLE_NAME_KEY", "Awards");
            startActivity (intent);
            return true;
        });

        // Earn all awards
        Preference earnAll = fragment.findPreference (getString (R.string.page_settings_reading_life_earn_all));
        earnAll.setOnPreferenceClickListener(preference -> {
            // This toast appears before the task starts because earning every award runs in the
            // background and may take a while; a second toast reports completion.
            Toast.makeText (ReadingLifeDebugOptionsPage.this, "Earning all awards. Please wait", Toast.LENGTH_SHORT).show();
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    AwardsEngine.instance().debugEarnAllAwards();
                    // doTask runs off the UI thread, so the completion toast is posted back
                    // through runOnUiThread.
                    runOnUiThread(() -> Toast.makeText(ReadingLifeDebugOptionsPage.this, "Awards earned", Toast.LENGTH_SHORT).show());
                }
            }.submit();
            return true;
        });

        // Clear ALL Reading Life information from the client.
        Preference clearClient = fragment.findPreference(
                getString (R.string.page_settings_reading_life_clear_all));
        clearClient.setOnPreferenceClickListener(preference -> {
            clearReadingLife();
            return true;
        });

        CheckBoxPreference isSyncEnabled = (CheckBoxPreference) fragment.findPreference(
                getString (R.string.page_settings_reading_life_safety_checks));
        // A CheckBoxPreference toggles itself before this click listener is called, so isChecked()
        // already holds the new state. Reading-life data is wiped on every toggle, in either
        // direction, and then that one flag sets both stats-and-awards sync and stats safety
        // checks.
        isSyncEnabled.setOnPreferenceClickListener((Preference pref) -> {
            clearReadingLife();
            SocialRequestHelper.getInstance().setStatsAndAwardsSyncEnabled(isSyncEnabled.isChecked());
            ReadingSessionManager.getInstance().setStatsSafetyChecksOn(isSyncEnabled.isChecked());
            return true;
        });
    }

    /**
     * Both clearing entries share this method: it empties the stats and awards stores, then
     * reinitializes the awards engine and overwrites the stored last award sync time.
     */
    private void clearReadingLife() {
        StatsProvider.instance().clearStats();
        AwardsProvider.instance().clearAwards();
        AwardsEngine.instance().reinitialize(true);
        SettingsProvider.LongPrefs.SETTINGS_LAST_AWARD_SYNC_TIME.put(Long.valueOf(-3L));
    }
}
