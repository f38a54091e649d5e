package com.mirivio.android.providers;

import android.content.ContentValues;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.mirivio.android.Application;
import com.mirivio.android.content.RSSFeedEntry;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.rssfeeds.RSSFeedsDbProvider;

import java.util.List;

public class RSSFeedsProvider {

    private static RSSFeedsProvider instance;
    private static final String LOG_TAG = RSSFeedsProvider.class.getSimpleName();
    private LiveContentRepository live;
    private RSSFeedsDbProvider database;

    /**
     * Built from the package name when the class loads, so the application context must exist
     * before first use.
     */
    public static final String KOBO_NEWS_SYNCED_ACTION = Application.getContext().getPackageName() + ".KoboNewsSyncedAction";

    public synchronized static RSSFeedsProvider getInstance() {
        if (instance == null) {
            instance = new RSSFeedsProvider();
        }
        return instance;
    }

    private RSSFeedsProvider() {
        live = LiveContentRepository.getInstance();
        database = new RSSFeedsDbProvider(Application.getContext());
    }

    public void syncKoboNewsItems() {
        syncKoboNewsItems(false);
    }

    public void syncKoboNewsItems(final boolean broadcastResults) {
    }

    public void markRSSFeedEntryAsRead(final String id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("isRead", true);
        database.updateRSSFeedEntryValues(id, contentValues);
    }

    public RSSFeedEntry getRSSFeedEntry(final String id) {
        return database.getRSSFeedEntry(id);
    }

    public void deleteAllRSSFeedEntries() { database.deleteAllRSSFeedEntries(); }

    public List<RSSFeedEntry> getRSSFeedEntries() {
        return database.getRSSFeedEntries();
    }

    public boolean refreshNewsItemsIfNeeded() {
        boolean hasRefreshed = false;
        // Time since the last stored sync. handleLanguageChange resets it to 0, which makes the
        // next check exceed one hour.
        long timeSinceLastNewsSync = System.currentTimeMillis() - SettingsProvider.LongPrefs.SETTINGS_LAST_KOBO_NEWS_SYNC_TIME.get();
        // A sync runs only when more than one hour has passed.
        if (timeSinceLastNewsSync > DateUtils.HOUR_IN_MILLIS) {
            syncKoboNewsItems();
            hasRefreshed = true;
        }
        return hasRefreshed;
    }

    public int getStoryCount(long sinceDate) {
        return database.getCountSince(sinceDate);
    }

    public long getMostRecentPublishedTime() {
        return database.getMostRecentPublish();
    }

    public boolean handleLanguageChange() {
        String prefLanguage = SettingsProvider.StringPrefs.SETTINGS_CURRENT_KOBO_NEWS_LANGUAGE.get();
        String deviceLanguage = Application.getContext().getResources().getConfiguration().locale.getLanguage();
        // An empty stored language counts as a change, so the first call always clears entries and
        // stores the device language.
        boolean languageChanged = TextUtils.isEmpty(prefLanguage) || !deviceLanguage.equals(prefLanguage);

        if (languageChanged) {
            // Entries are deleted and the sync time reset, so the next refreshNewsItemsIfNeeded
            // call syncs for the new language.
            deleteAllRSSFeedEntries();
            SettingsProvider.StringPrefs.SETTINGS_CURRENT_KOBO_NEWS_LANGUAGE.put(deviceLanguage);
            SettingsProvider.LongPrefs.SETTINGS_LAST_KOBO_NEWS_SYNC_TIME.put(0L);
        }

        return languageChanged;
    }
}
