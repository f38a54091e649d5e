/*
 * Debug preference screen for the news feed. Each preference is found by its string key and given
 * a listener that fetches items, wipes stored entries, launches the sync service, resets the last
 * news sync time, changes the feed URL, spoofs notifications, or reports the time until the next
 * sync. Two pieces of state are shared across these listeners: the stored feed entries and the
 * last news sync time. The custom URL listener clears both of them together.
 */
package com.mirivio.android.debug.screens;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.providers.RSSFeedsProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.rssfeeds.DebugGetKoboNewsItemsTask;
import com.mirivio.android.rssfeeds.GetKoboNewsItemsTask;
import com.mirivio.android.sync.SyncService;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ReaderDateUtil;

public class RSSFeedsDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(final PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.rss_feeds_debug_options);

        // wire up kobo news items ui element to force inline sync
        Preference syncKoboNewsItems = fragment.findPreference(getString(R.string.debug_options_sync_kobo_news_items));
        syncKoboNewsItems.setOnPreferenceClickListener((preference) -> {
            new GetKoboNewsItemsTask().submit();
            return true;
        });

        // wire up clear all rss feed entries
        Preference clearRSSFeedEntries = fragment.findPreference(getString(R.string.debug_options_clear_all_rss_feed_entries));
        clearRSSFeedEntries.setOnPreferenceClickListener((preference) -> {
            RSSFeedsProvider.getInstance().deleteAllRSSFeedEntries();
            return true;
        });

        // wire up start sync service
        Preference startService = fragment.findPreference(getString(R.string.debug_options_start_sync_service));
        startService.setOnPreferenceClickListener((preference) -> {
            // The news action's check time is reset before the service is launched, so the launch
            // sees the reset value.
            SyncService.resetCheckTime("ACTION_GET_KOBO_NEWS_ITEMS");
            SyncService.launchService(this);
            // The message comes from a fixed span of 0 to five minutes, not from the service's
            // actual schedule.
            String timeDiff = "Sync will start in " + ReaderDateUtil.INSTANCE.getTimeDifference(this, 0L, DateUtil.MILLISECONDS_IN_FIVE_MINUTES);
            UIHelper.INSTANCE.showMessageToast(timeDiff, Toast.LENGTH_LONG);
            return true;
        });

        // wire up reset kobo news feed last sync time to reset last sync time in settings
        Preference resetLastKoboNewsSyncTime = fragment.findPreference(getString(R.string.debug_options_reset_last_kobo_news_sync_time));
        resetLastKoboNewsSyncTime.setOnPreferenceClickListener((preference) -> {
            // Only the stored time is zeroed; existing entries are kept, unlike in the custom URL
            // listener below.
            SettingsProvider.LongPrefs.SETTINGS_LAST_KOBO_NEWS_SYNC_TIME.put(0L);
            return true;
        });

        // wire up newsfeed custom url preference
        String newsfeedUrl = DebugPrefs.getInstance().getNewsFeedCustomUrl();
        EditTextPreference feedUrl = ((EditTextPreference)fragment.findPreference(getString(R.string.debug_options_newsfeed_custom_url)));
        feedUrl.setText(newsfeedUrl);
        feedUrl.setSummary(newsfeedUrl);
        feedUrl.setOnPreferenceChangeListener((preference, newValue) -> {
            // The summary is set by hand from the new value so that it matches the text the
            // preference saves when true is returned.
            preference.setSummary(newValue.toString());
            // delete all feed entries and reset last sync time
            RSSFeedsProvider.getInstance().deleteAllRSSFeedEntries();
            SettingsProvider.LongPrefs.SETTINGS_LAST_KOBO_NEWS_SYNC_TIME.put(0L);
            return true;
        });

        // wire up newsfeed spoof notification preference
        Preference spoofNotification = fragment.findPreference(getString(R.string.debug_options_newsfeed_notify));
        spoofNotification.setOnPreferenceClickListener((preference) -> {
            // The count is read from DebugPrefs at click time, so a changed count takes effect on
            // the next click without reloading the page.
            int count = DebugPrefs.getInstance().getNewsfeedNotificationSpoofCount();
            new DebugGetKoboNewsItemsTask(count).submit();
            return true;
        });

        // wire up get sync in X view
        Preference timeRemaining = fragment.findPreference(getString(R.string.debug_options_time_till_next_sync));
        // Inside this anonymous class, this refers to the listener, so the outer page is passed
        // explicitly as RSSFeedsDebugOptionsPage.this.
        timeRemaining.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Remaining time is the interval minus the time elapsed, clamped at 0. With a
                // 60-minute interval and 75 minutes elapsed, the raw value is -15 minutes, and the
                // clamp shows 0 instead of a negative span.
                long delta = Math.max(0L, SyncService.getSyncInterval("ACTION_GET_KOBO_NEWS_ITEMS") - SyncService.timeSincePrevUpdate("ACTION_GET_KOBO_NEWS_ITEMS"));
                String timeDiff = ReaderDateUtil.INSTANCE.getTimeDifference(RSSFeedsDebugOptionsPage.this, 0L, delta);
                Log.d(getClass().getSimpleName(), timeDiff);
                UIHelper.INSTANCE.showMessageToast(timeDiff, Toast.LENGTH_LONG);
                return true;
            }
        });

    }
}
