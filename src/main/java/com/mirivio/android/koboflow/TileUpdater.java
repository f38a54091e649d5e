/*
 * Keeps the flow tile table in step with the library, the reading state, store lists, news and
 * account state, and queues a change record for each tile the database reports as changed. Tile
 * rows are built by TileFactory, filtered by isDateStampOkay and passed to a TileDataDbProvider
 * update or delete; when the database reports a change, addResult appends a Bundle to the shared
 * updates list. Nothing is broadcast until notifyChanges sends the whole queue at once and empties
 * it, so callers make a batch of updates and then call notifyChanges.
 */
package com.mirivio.android.koboflow;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.external.TileDataContentContract;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.RSSFeedEntry;
import com.mirivio.android.content.User;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.providers.TileDataDbProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.storecategories.CategoriesProvider;
import com.mirivio.android.providers.storecategories.Category;
import com.mirivio.android.social.facebook.FacebookHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TileUpdater {

    /**
     * Maps each merch list id to the store category whose titles fill its tile; it stays empty
     * when IS_JAPAN_APP is set, so updateMerchListTiles then does nothing.
     */
    static final Map<String, Category> merchLists = new HashMap<String, Category>();
    static {
        if (!Application.IS_JAPAN_APP) {
            merchLists.put("abcdefff-ffff-ffff-ffff-fffffffffffa", Category.NEW_RELEASES);
            merchLists.put("abcdefff-ffff-ffff-ffff-ffffffffffff", Category.TOP_50);
        }
    }

    private final TileFactory factory;
    /**
     * Change records queued by addResult since the last notifyChanges.
     */
    private final List<Bundle> updates = new ArrayList<Bundle>();
    private final SaxLiveContentProvider contentProvider;
    private final TileDataDbProvider database;

    public TileUpdater(Context context) {
        database = new TileDataDbProvider(context);
        factory = new TileFactory();
        contentProvider = SaxLiveContentProvider.getInstance();
    }

    public void notifyChanges(Context context) {
        // Sends every queued change in one notification; clearing afterwards means each record is
        // sent once, and a call with nothing queued sends an empty array.
        BookDataContentChangedNotifier.notifyFlowTilesChanged(context, updates.toArray(new Parcelable[updates.size()]));
        updates.clear();
    }

    /**
     * Writes a row chosen by the caller's where clause instead of by type and id; both database
     * flags are true, and a change is queued only if the database reports one.
     */
    public void addOrReplaceTile(int dataType, String contentId, boolean useDateStamp, long dateStamp, ContentValues values, String whereClause, String[] whereArgs) {
        if (values != null && isDateStampOkay(values)) {
            boolean shouldAddUpdate = database.updateTile(values, true, true, whereClause, whereArgs);
            if (shouldAddUpdate) {
                addResult(dataType, contentId, useDateStamp, dateStamp);
            }
        }
    }

    /**
     * Uses updateIfModified for both database flags, so the same value decides whether an existing
     * tile is updated and whether a missing one is created.
     */
    void updateTile(int dataType, String contentId, boolean useDateStamp, long dateStamp, ContentValues values, boolean updateIfModified) {
        updateTile(dataType, contentId, useDateStamp, dateStamp, values, updateIfModified, updateIfModified);
    }

    /**
     * Null values, meaning the factory built no tile, and rows older than the cutoff are dropped
     * without touching the database.
     */
    private void updateTile(int dataType, String contentId, boolean useDateStamp, long dateStamp, ContentValues values, boolean updateIfModified, boolean createIfNotPresent) {
        if (values != null && isDateStampOkay(values)) {
            boolean shouldAddUpdate = database.updateTile(dataType, contentId, useDateStamp, dateStamp, values, updateIfModified, createIfNotPresent);
            if (shouldAddUpdate) {
                addResult(dataType, contentId, useDateStamp, dateStamp);
            }
        }
    }

    /**
     * Queues a change only when the database reports that a row was deleted.
     */
    public void deleteTile(int dataType, String contentId, boolean useDateStamp, long dateStamp) {
        boolean shouldAddUpdate = database.deleteTile(dataType, contentId, useDateStamp, dateStamp);
        if (shouldAddUpdate) {
            addResult(dataType, contentId, useDateStamp, dateStamp);
        }
    }

    /**
     * Packs the tile's identity under the keys the notification carries; contentId is null for
     * tiles written without an id, such as current read.
     */
    private void addResult(int dataType, String contentId, boolean useDateStamp, long dateStamp) {
        Bundle bundle = new Bundle();
        bundle.putInt("DATA_TYPE_INTENT_PARAM", dataType);
        bundle.putString("ContentID", contentId);
        bundle.putBoolean("USE_DATE_INTENT_PARAM", useDateStamp);
        bundle.putLong("DATE_STAMP_INTENT_PARAM", dateStamp);
        updates.add(bundle);
    }

    /**
     * A null contentId refreshes whatever is the current read; otherwise only a match with the
     * current read does anything. The tile is stored with a null id and no date filter, so there
     * is one current-read tile.
     */
    void updateCurrentRead(String contentId, boolean updateIfChanged, long dateStamp) {
        LibraryItem<? extends Content> libraryItem = CurrentReadHelper.getInstance().getCurrentRead();
        if (contentId == null || (libraryItem != null && libraryItem.getId().equals(contentId))) {
            ContentValues values = factory.getBookTile(contentProvider, libraryItem, dateStamp, true);
            updateTile(TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ, null, false, 0, values, updateIfChanged);
        }
    }

    void updateRecentRead(String contentId, boolean updateIfChanged, long dateStamp) {
        // An id with no library item is ignored.
        LibraryItem<Content> libraryItem = contentProvider.getLibraryItem(contentId);
        if (libraryItem != null) {
            updateRecentRead(libraryItem, updateIfChanged, dateStamp);
        }
    }

    void updateRecentRead(LibraryItem<? extends Content> libraryItem, boolean updateIfChanged, long dateStamp) {
        // Same factory call as the current read but with false as the last argument, and the tile
        // is keyed by the item's id, so each recent read gets its own tile.
        ContentValues values = factory.getBookTile(contentProvider, libraryItem, dateStamp, false);
        updateTile(TileDataContentContract.TILE_DATA_TYPE_RECENT_READ, libraryItem.getId(), false, 0, values, updateIfChanged);
    }

    void addBookTiles(Context context, LibraryItem<? extends Content> item, boolean isCurrentRead, long dateStamp) {
        // A null item refreshes the current-read tile without an id match and skips the auxiliary
        // tiles.
        if (item == null) {
            updateCurrentRead(null, true, dateStamp);
        } else {
            if (isCurrentRead) {
                updateCurrentRead(item.getId(), true, dateStamp);
            } else {
                updateRecentRead(item, true, dateStamp);
            }
            boolean triggerBookTiles = false;
            if (!item.isPreview()) {
                // Example: an item at progress 0.75, or one whose reading status is ready to read,
                // turns this on; a preview, or an item at 0.5 that is not ready to read, leaves it
                // off.
                triggerBookTiles = item.getReadingStatus().isReadyToRead() || (item.getProgress() >= 0.7);
            }
            // One flag decides both whether a rating tile may be created and whether a
            // related-reads tile is built; these tiles are stamped with the bookmark's date, not
            // dateStamp.
            updateAuxiliaryTiles(context, item, triggerBookTiles, triggerBookTiles, item.getBookmark().getDate());
        }
    }

    void updateAuxiliaryTiles(Context context, String contentId, boolean createRatingTile, boolean triggerRelatedTile, long dateStamp) {
        // Unknown ids and previews get no auxiliary tiles.
        LibraryItem<Content> item = contentProvider.getLibraryItem(contentId);
        if (item != null && !item.isPreview()) {
            updateAuxiliaryTiles(context, item, createRatingTile, triggerRelatedTile, dateStamp);
        }
    }

    private void updateAuxiliaryTiles(Context context, LibraryItem<? extends Content> item, boolean createRatingTile, boolean triggerRelatedTile, long dateStamp) {
        String contentId = item.getId();
        if (!Application.IS_JAPAN_APP) {
            ContentValues values = factory.getRatingTile(context, item, dateStamp);
            // Skipped when IS_JAPAN_APP is set; createRatingTile feeds both database flags, so the
            // same value decides updating and creating this tile.
            updateTile(TileDataContentContract.TILE_DATA_TYPE_RATE_REVIEW, contentId, false, 0, values, createRatingTile);
        }
        if (triggerRelatedTile) {
            ContentValues values = factory.getRelatedReadTile(context, item.getContent(), dateStamp);
            // Once triggerRelatedTile is set, this tile is written with both database flags on.
            updateTile(TileDataContentContract.TILE_DATA_TYPE_RELATED_READS, contentId, false, 0, values, true);
        }
    }

    /**
     * Removes the five per-book tile types under this id; each reported deletion queues its own
     * change record.
     */
    void deleteBookTiles(String contentId) {
        deleteTile(TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ, contentId, false, 0);
        deleteTile(TileDataContentContract.TILE_DATA_TYPE_RECENT_READ, contentId, false, 0);
        deleteTile(TileDataContentContract.TILE_DATA_TYPE_RATE_REVIEW, contentId, false, 0);
        deleteTile(TileDataContentContract.TILE_DATA_TYPE_RELATED_READS, contentId, false, 0);
        deleteTile(TileDataContentContract.TILE_DATA_TYPE_POPULAR_REVIEW, contentId, false, 0);
    }

    void updateRecommendationsTile(Context context, long dateStamp, boolean updateIfRecommendationsChanged) {
        ContentValues values = factory.getRecommendationsTile(context, dateStamp);
        // A null tile from the factory means there is nothing to show, so any existing
        // recommendations tile is deleted instead.
        if (values != null) {
            updateTile(TileDataContentContract.TILE_DATA_TYPE_RECOMMENDATIONS, null, false, 0, values, updateIfRecommendationsChanged);
        } else {
            deleteTile(TileDataContentContract.TILE_DATA_TYPE_RECOMMENDATIONS, null, false, 0);
        }
    }

    public void updateMerchListTiles(long dateStamp, boolean fromRemote) {
        for (String merchListID : merchLists.keySet()) {
            updateMerchListTile(merchListID, dateStamp, fromRemote);
        }
    }

    private void updateMerchListTile(String merchListID, long dateStamp, boolean fromRemote) {
        Category merchCategory = merchLists.get(merchListID);
        if (merchCategory != null) {
            // fromRemote is passed on to the category lookup; addInitialTiles passes false.
            List<String> crossRevisionIds = CategoriesProvider.getInstance().getCategoryCrossRevisionIds(merchCategory, fromRemote);
            List<Content> contents = contentProvider.getContentsByCrossRevisionId(crossRevisionIds);
            ContentValues values = factory.getTripleCoverMerchListTile(dateStamp, merchListID, contents);
            // Written with update-if-modified off and create-if-missing on.
            updateTile(TileDataContentContract.TILE_DATA_TYPE_MERCH_LIST, merchListID, false, 0, values, false, true);
        }
    }

    void updateNewsTiles(Collection<RSSFeedEntry> collection) {
        // Each feed entry becomes its own tile keyed by its id; a null or empty collection changes
        // nothing.
        if (collection != null && !collection.isEmpty()) {
            for (RSSFeedEntry entry : collection) {
                ContentValues values = factory.getKoboNewsTile(entry);
                updateTile(TileDataContentContract.TILE_DATA_TYPE_KOBO_NEWS, entry.getId(), false, 0, values, true);
            }
        }
    }

    private boolean isDateStampOkay(ContentValues values) {
        // Rows whose date_stamp is below the saved cutoff are rejected. Both data_type and
        // date_stamp must be present, because ContentValues returns null for a missing key and
        // unboxing that null throws.
        long dateStampCutoff = SettingsProvider.LongPrefs.SETTINGS_TILE_CUTOFF.get();
        if (values.getAsInteger("data_type").intValue() == TileDataContentContract.TILE_DATA_TYPE_AWARD) {
            // Award tiles need a stamp 600000 past the cutoff: with a cutoff of 1000000, an award
            // stamped 1500000 is rejected, while any other type with that stamp passes.
            dateStampCutoff += 600000;
        }
        return values.getAsLong("date_stamp") >= dateStampCutoff;
    }

    public void addInitialTiles(Context appContext, long dateStamp) {
        ContentValues values = factory.getSearchTile(dateStamp);
        // The search tile is written for every user; the filter and login prompt tiles below are
        // written only for a signed-in, non-anonymous user.
        updateTile(TileDataContentContract.TILE_DATA_TYPE_SEARCH, null, false, 0, values, true);

        User user = UserProvider.getInstance().getUser();
        if (user != null && !user.isAnonymous()) {
            values = factory.getFilterTile(FlowFilter.ALL, dateStamp);
            updateTile(TileDataContentContract.TILE_DATA_TYPE_FILTER, null, false, 0, values, true);

            if (!FacebookHelper.isLoggedIntoFacebook()) {
                LoginPromptType loginPromptType = LoginPromptType.FACEBOOK;
                values = factory.getLoginPromptTile(loginPromptType, dateStamp);
                // Keyed by the prompt type's name and written with update-if-modified off and
                // create-if-missing on.
                updateTile(TileDataContentContract.TILE_DATA_TYPE_LOGIN_PROMPT, loginPromptType.name(), false, 0, values, false, true);
            }
        }
        updateMerchListTiles(dateStamp, false);
        // Sends a separate initial-tiles notification; the change records queued above stay in
        // updates until notifyChanges is called.
        BookDataContentChangedNotifier.notifyAddInitialTiles(appContext);
    }

    void addBookTile(long dateStamp, LibraryItem<Content> item) {
        // Whether a current-read row already exists for this id decides which tile to write.
        List<Object[]> rows = database.getRowsForTile(TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ, item.getId(), false, 0);
        if (rows == null || rows.isEmpty()) {
            // With no current-read row, the item gets an added-to-library tile stored as a recent
            // read.
            ContentValues values = factory.getAddedToLibraryTile(dateStamp, item);
            updateTile(TileDataContentContract.TILE_DATA_TYPE_RECENT_READ, item.getId(), false, 0, values, true);
        } else {
            ContentValues values = factory.getBookTile(contentProvider, item, dateStamp, true);
            updateTile(TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ, item.getId(), false, 0, values, true);
        }
    }
}
