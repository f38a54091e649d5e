/*
 * Keeps a local copy of the news feed. A sync downloads the Atom document, parses each entry into
 * a row, keeps the read flag already stored for the same id, saves the entries and records the
 * sync time. refreshNewsItemsIfNeeded uses that time to sync only when more than an hour has
 * passed. handleLanguageChange clears the entries and resets the time when the device language
 * differs from the saved one, so the next check syncs again. The remaining methods pass reads,
 * counts and the read flag through to the database provider.
 */
package com.mirivio.android.providers;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Xml;

import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.RSSFeedEntry;
import com.mirivio.android.providers.api.APIMisc;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.rssfeeds.RSSFeedsDbProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RSSFeedsProvider {

    private static RSSFeedsProvider instance;
    private static final String LOG_TAG = RSSFeedsProvider.class.getSimpleName();
    private LiveContentRepository live;
    private RSSFeedsDbProvider database;

    /**
     * Built from the package name when the class is initialised, so the application context must
     * already exist. It is broadcast after a sync only when broadcastResults is true.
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

    /**
     * Reads the news feed (Atom) and stores its entries; entries already read stay read.
     */
    public void syncKoboNewsItems(final boolean broadcastResults) {
        // A null stream ends the sync without touching the stored entries or the last sync time.
        InputStream in = live.sendAPIRequest(APIMisc.getInstance().createKoboNewsRequest());
        if (in == null) {
            return;
        }
        List<ContentValues> entries = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            ContentValues entry = null;
            // nextText moves the parser to the element's end tag, so the loop's next call
            // continues after it. Only the tags listed below are read inside an entry, and a
            // repeated tag such as link overwrites the earlier value.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && "entry".equals(name)) {
                    entry = new ContentValues();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(name)) {
                    // isRead is looked up by the entry's id before saving, so a new sync keeps
                    // entries already marked read, and new entries start unread.
                    RSSFeedEntry stored = database.getRSSFeedEntry(entry.getAsString("id"));
                    entry.put("isRead", stored != null && stored.isRead());
                    entries.add(entry);
                    entry = null;
                } else if (event == XmlPullParser.START_TAG && entry != null) {
                    if ("link".equals(name)) {
                        entry.put("link", parser.getAttributeValue(null, "href"));
                    } else if ("category".equals(name)) {
                        entry.put("category", parser.getAttributeValue(null, "term"));
                    } else if ("published".equals(name)) {
                        entry.put("published", DateUtil.parseDateStringToLong(parser.nextText()));
                    } else if ("id".equals(name) || "title".equals(name) || "content".equals(name)) {
                        entry.put(name, parser.nextText());
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse or read failure returns before saving, leaving the old entries and the last
            // sync time unchanged, so the next refresh check tries again; finally closes the
            // stream on every path.
            Log.e(LOG_TAG, "news feed could not be read", e);
            return;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "news feed stream could not be closed", e);
            }
        }
        database.updateRSSFeedEntries(entries);
        // The time is recorded only after a successful save, and refreshNewsItemsIfNeeded compares
        // against it.
        SettingsProvider.LongPrefs.SETTINGS_LAST_KOBO_NEWS_SYNC_TIME.put(System.currentTimeMillis());
        if (broadcastResults) {
            Application.getContext().sendBroadcast(new Intent(KOBO_NEWS_SYNCED_ACTION));
        }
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
        long timeSinceLastNewsSync = System.currentTimeMillis() - SettingsProvider.LongPrefs.SETTINGS_LAST_KOBO_NEWS_SYNC_TIME.get();
        // Example: a sync 90 minutes ago gives 5,400,000 ms, above the 3,600,000 ms hour, so it
        // syncs. After handleLanguageChange stores 0, the difference is the whole current time, so
        // it always syncs.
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
        // An empty saved language counts as a change, so the first call clears the entries and
        // stores the device language.
        boolean languageChanged = TextUtils.isEmpty(prefLanguage) || !deviceLanguage.equals(prefLanguage);

        if (languageChanged) {
            deleteAllRSSFeedEntries();
            SettingsProvider.StringPrefs.SETTINGS_CURRENT_KOBO_NEWS_LANGUAGE.put(deviceLanguage);
            // Resetting the sync time to 0 makes the next refreshNewsItemsIfNeeded call sync.
            SettingsProvider.LongPrefs.SETTINGS_LAST_KOBO_NEWS_SYNC_TIME.put(0L);
        }

        return languageChanged;
    }
}
