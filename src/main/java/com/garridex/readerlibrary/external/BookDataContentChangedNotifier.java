/*
 * Broadcasts library, reading, sync and tile events as implicit Android intents, so other parts of
 * the app can react without holding a reference to the sender. Each public static method builds an
 * Intent for one action string, attaches extras under the shared key constants and hands it to
 * Context.sendBroadcast. Nothing is kept between calls, so the methods can be called in any order
 * from any Context. Receivers must match both the action and the extra keys defined here, and one
 * key can hold a single String for one action and a list for another. ID lists sent after a
 * library sync are trimmed by limitIds before they are attached.
 */
package com.garridex.readerlibrary.external;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class BookDataContentChangedNotifier {

    /**
     * Extra keys shared by senders and receivers; a receiver has to read each one with the same
     * key and value type the sender used. BOOK_ID_INTENT_PARAM holds a single String for most
     * actions, but an ArrayList of IDs for the list download status and annotation count actions.
     */
    public static final String BOOK_ID_INTENT_PARAM = "ContentID";
    public static final String BOOK_PROGRESS_INTENT_PARAM = "BOOK_PROGRESS_INTENT_PARAM";
    public static final String PREV_BOOK_PROGRESS_INTENT_PARAM = "PREV_BOOK_PROGRESS_INTENT_PARAM";
    public static final String DATE_STAMP_INTENT_PARAM = "DATE_STAMP_INTENT_PARAM";
    public static final String BOOK_FINISHED_INTENT_PARAM = "BOOK_FINISHED_INTENT_PARAM";
    public static final String MY_REVIEW_INTENT_PARAM = "MY_REVIEW_KEY";
    public static final String BOOK_USER_RATING_INTENT_PARAM = "BOOK_USER_RATING_INTENT_PARAM";
    public static final String NEW_CURRENT_READ_INTENT_PARAM = "VOLUME";
    public static final String ACHIEVEMENT_ID_INTENT_PARAM = "ACHIEVEMENT_ID_INTENT_PARAM";
    public static final String PREV_CURRENT_READ_INTENT_PARAM = "PREV_VOLUME";
    public static final String THUMBNAIL_INTENT_PARAM = "THUMBNAIL";
    public static final String USE_DATE_INTENT_PARAM = "USE_DATE_INTENT_PARAM";
    public static final String BOOK_DOWNLOAD_STATUS_INTENT_PARAM = "BOOK_DOWNLOAD_STATUS_INTENT_PARAM";
    public static final String BOOK_DOWNLOAD_PROGRESS_INTENT_PARAM = "BOOK_DOWNLOAD_PROGRESS_INTENT_PARAM";
    public static final String BOOK_LIST_TYPE_NAMES_PARAM = "BOOK_LIST_TYPE_NAMES_PARAM";
    public static final String BOOK_OPENABLE_INTENT_PARAM = "BOOK_OPENABLE_INTENT_PARAM";
    public static final String RECOMMENDATIONS_IS_SYNCED_INTENT_PARAM = "RECOMMENDATIONS_IS_SYNCED_INTENT_PARAM";
    public static final String SHOULD_RESET_RECOMMENDATIONS_SYNC_TIME_INTENT_PARAM = "SHOULD_RESET_RECOMMENDATIONS_SYNC_TIME_INTENT_PARAM";
    public static final String REMOVED_RECOMMENDATION_ID_INTENT_PARAM = "REMOVED_RECOMMENDATION_ID_INTENT_PARAM";
    public static final String TILE_UPDATE_SEARCH_PARAMS_PARAM = "TILE_UPDATE_SEARCH_PARAMS_PARAM";
    /**
     * Library sync extras filled by notifyLibrarySyncFinished; the new and deleted ID lists are
     * capped by limitIds, while the total count and the magazine flag pass through unchanged.
     */
    public static final String LIBRARY_SYNC_TOTAL_ITEMS = "LIBRARY_SYNC_TOTAL_ITEMS";
    public static final String LIBRARY_SYNC_NEW_VOLUME_IDS = "LIBRARY_SYNC_NEW_VOLUME_IDS";
    public static final String LIBRARY_SYNC_DELETED_VOLUME_IDS = "LIBRARY_SYNC_DELETED_VOLUME_IDS";
    public static final String LIBRARY_SYNC_MAGAZINE_USER = "LIBRARY_SYNC_MAGAZINE_USER";
    /**
     * SHELF_ID_EXTRA holds the current shelf ID in the shelf sync, content sync and ID-changed
     * broadcasts, while OLD_SHELF_ID_EXTRA appears only in the ID-changed one.
     */
    public static final String SHELF_ID_EXTRA = "SHELF_ID_EXTRA";
    public static final String OLD_SHELF_ID_EXTRA = "OLD_SHELF_ID_EXTRA";
    public static final String SHELF_CONTENT_IDS_EXTRA = "SHELF_CONTENT_IDS_EXTRA";
    public static final String DATA_TYPE_INTENT_PARAM = "DATA_TYPE_INTENT_PARAM";
    public static final String FROM_LIBRARY_SYNC = "FROM_LIBRARY_SYNC";
    public static final String TILE_TRACKING_NAME = "TILE_TRACKING_NAME";
    public static final String TILE_TRACKING_POSITION = "TILE_TRACKING_POSITION";
    public static final String TILE_FILTER_PARAM = "FILTER_TILES_PARAM";
    public static final String ITEM_TRACKING_NAME = "ITEM_TRACKING_NAME";
    public static final String ADD_CLEAR_TOP_FLAG = "ADD_CLEAR_TOP_FLAG";
    public static final String DOWNLOAD_BUTTON_CLICKED_PARAM = "DOWNLOAD_BUTTON_CLICKED_PARAM";
    public static final String IS_PROGRESSIVE_DOWNLOAD = "IS_PROGRESS_DOWNLOAD";
    public static final String IS_FROM_LIBRARY = "IS_FROM_LIBRARY";
    public static final String IS_PREVIEW = "IS_PREVIEW";
    public static final String IS_FROM_FLOW = "IS_FROM_FLOW";

    /**
     * Upper bound on how many IDs each sync list carries in one broadcast. limitIds keeps only the
     * last this many entries, so a sync with 250 new volumes reports just the final 100.
     */
    private static final int MAX_INTENT_IDS = 100;

    /**
     * Only static members exist, so the private constructor blocks instantiation.
     */
    private BookDataContentChangedNotifier() {}

    /**
     * Action strings receivers register for. Each notify method below sends one of these, except
     * notifyShelfAndContentsSyncFinished, which sends two.
     */
    public static final String BOOK_PURCHASE_COMPLETE_ACTION = "com.mirivio.android.tw.PurchaseComplete";
    public static final String BOOK_DOWNLOAD_STATUS_CHANGED_ACTION = "com.mirivio.android.tw.DownloadStatusChanged";
    public static final String BOOK_LIST_DOWNLOAD_STATUS_CHANGED_ACTION = "com.mirivio.android.tw.ListDownloadStatusChanged";
    public static final String BOOK_OPENABLE_CHANGED_ACTION = "com.mirivio.android.tw.BookOpenableChanged";
    public static final String BOOK_USER_RATING_CHANGED_ACTION = "com.mirivio.android.tw.UserRatingChanged";
    public static final String REVIEW_POSTED_ACTION = "com.mirivio.android.tw.ReviewPostedAction";
    public static final String REVIEW_DELETED_ACTION = "com.mirivio.android.tw.ReviewDeletedAction";
    public static final String BOOKS_CLOSED_ACTION = "com.mirivio.android.tw.BooksClosed";
    public static final String BOOK_CLOSED_ACTION = "com.mirivio.android.tw.BookClosed";
    public static final String BOOK_READING_ACTION = "com.mirivio.android.tw.BookReading";
    public static final String BOOK_OPENED_ACTION = "com.mirivio.android.tw.BookOpened";
    public static final String BOOK_PROGRESS_CHANGED_ACTION = "com.mirivio.android.tw.BookProgressChanged";
    public static final String BOOK_NUM_ANNOTATIONS_CHANGED_ACTION = "com.mirivio.android.tw.NumAnnotationsChanged";
    public static final String BOOK_DATE_LAST_READ_ACTION = "com.mirivio.android.tw.DateLastReadChanged";
    public static final String BOOK_ADDED_TO_LIBRARY_ACTION = "com.mirivio.android.tw.BookAddedToLibrary";
    public static final String CURRENT_READ_CHANGED_ACTION = "com.mirivio.android.tw.currentReadChangedAction";
    public static final String RECOMMENDATIONS_CHANGED_ACTION = "com.mirivio.android.tw.RecommendationsChangedAction";
    public static final String TILE_UPDATED_ACTION = "com.mirivio.android.tw.TileUpdatedAction";
    public static final String TILE_TABLE_CHANGED_ACTION = "com.mirivio.android.tw.TileTableChangedAction";
    public static final String AWARD_EARNED_ACTION = "com.mirivio.android.tw.AwardEarnedAction";
    public static final String LIBRARY_SYNC_FINISHED_ACTION = "com.mirivio.android.tw.LibrarySyncFinishedAction";
    public static final String SHELF_SYNC_FINISHED_ACTION = "com.mirivio.android.tw.ShelfSyncFinishedAction";
    public static final String SHELF_CONTENT_SYNC_FINISHED_ACTION = "com.mirivio.android.tw.ShelfContentSyncFinished";
    public static final String SHELF_ID_CHANGED_ACTION = "com.mirivio.android.tw.ShelfIdChangedAction";
    public static final String TILE_OPENED_ACTION = "com.mirivio.android.tw.TileOpenedAction";
    public static final String TILE_CONTEXT_MENU_OPENED_ACTION = "com.mirivio.android.tw.TileContextMenuOpenedAction";
    public static final String TILE_CONTEXT_MENU_ITEM_SELECTED_ACTION = "com.mirivio.android.tw.TileContextMenuItemSelectedAction";
    public static final String READER_LOGOUT = "com.mirivio.android.tw.ACTION_READER_LOGOUT";
    public static final String BOOK_ADDED_TO_LIST_ACTION = "com.mirivio.android.tw.BookAddedToList";
    public static final String BOOK_REMOVED_FROM_LIST_ACTION = "com.mirivio.android.tw.BookRemovedFromList";
    public static final String FILTER_TILE_CLICKED_ACTION = "com.mirivio.android.tw.FilterTileClicked";
    public static final String DOWNLOADABLE_ITEM_CLICKED_ACTION = "com.mirivio.android.tw.DownloadableItemClicked";
    public static final String TILE_ADD_INITIAL_TILES = "com.mirivio.android.tw.AddInitialTiles";
    public static final String DOWNLOAD_ERROR_MESSAGE_ACTION = "com.mirivio.android.tw.DownloadErrorMessage";

    public static void notifyBookPurchased(Context context, String bookID) {
        Intent intent = new Intent(BOOK_PURCHASE_COMPLETE_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookID);
        context.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum constant name, so receivers get a String and have to map it
     * back themselves, for example with DownloadStatus.valueOf.
     */
    public static void notifyBookDownloadStatusChanged(Context context, String bookID, DownloadStatus downloadStatus) {
        Intent intent = new Intent(BOOK_DOWNLOAD_STATUS_CHANGED_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookID);
        intent.putExtra(BOOK_DOWNLOAD_STATUS_INTENT_PARAM, downloadStatus.name());
        context.sendBroadcast(intent);
    }

    /**
     * Reuses the status-changed action with the status fixed to ACTIVE, so receivers of that
     * action see progress updates and status changes together. They can tell the two apart only by
     * whether the progress extra is present. DownloadProgress is flattened to a long through
     * toLong, so receivers read it back as a long.
     */
    public static void notifyBookDownloadProgressChanged(Context context, String bookID, DownloadProgress downloadProgress) {
        Intent intent = new Intent(BOOK_DOWNLOAD_STATUS_CHANGED_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookID);
        intent.putExtra(BOOK_DOWNLOAD_STATUS_INTENT_PARAM, DownloadStatus.ACTIVE.name());
        intent.putExtra(BOOK_DOWNLOAD_PROGRESS_INTENT_PARAM, downloadProgress.toLong());
        context.sendBroadcast(intent);
    }

    /**
     * Copies the collection into an ArrayList so any Collection type can be passed; the list goes
     * in under the same book ID key used for single IDs, through the Serializable overload of
     * putExtra. An empty collection still sends a broadcast, carrying an empty list.
     */
    public static void notifyBookListDownloadStatusChanged(Context context, Collection<String> bookIds, DownloadStatus downloadStatus) {
        ArrayList<String> bookIdsList = new ArrayList<String>(bookIds);

        Intent intent = new Intent(BOOK_LIST_DOWNLOAD_STATUS_CHANGED_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookIdsList);
        intent.putExtra(BOOK_DOWNLOAD_STATUS_INTENT_PARAM, downloadStatus.name());
        context.sendBroadcast(intent);
    }

    public static void notifyBookOpenableChanged(Context context, String bookID, boolean isOpenable) {
        Intent intent = new Intent(BOOK_OPENABLE_CHANGED_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookID);
        intent.putExtra(BOOK_OPENABLE_INTENT_PARAM, isOpenable);
        context.sendBroadcast(intent);
    }

    public static void notifyBookUserRatingChanged(Context context, String bookID, int userRating) {
        Intent intent = new Intent(BOOK_USER_RATING_CHANGED_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookID);
        intent.putExtra(BOOK_USER_RATING_INTENT_PARAM, userRating);
        context.sendBroadcast(intent);
    }

    /**
     * The review is attached as a Serializable, so its whole object graph must serialize, and
     * receivers read it back with getSerializableExtra and a cast.
     */
    public static void notifyBookReviewPosted(Context context, String bookId, Serializable review) {
        Intent intent = new Intent(REVIEW_POSTED_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookId);
        intent.putExtra(MY_REVIEW_INTENT_PARAM, review);
        context.sendBroadcast(intent);
    }

    public static void notifyBookReviewDeleted(Context context, String bookId) {
        Intent intent = new Intent(REVIEW_DELETED_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookId);
        context.sendBroadcast(intent);
    }

    /**
     * Both the new and the previous progress are sent, so receivers can compare them, for example
     * a move from 0.9 to 1.0, without querying stored state.
     */
    public static void notifyBookProgressChanged(Context context, String bookID, double bookProgress, double prevBookProgress) {
        Intent intent = new Intent(BOOK_PROGRESS_CHANGED_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookID);
        intent.putExtra(BOOK_PROGRESS_INTENT_PARAM, bookProgress);
        intent.putExtra(PREV_BOOK_PROGRESS_INTENT_PARAM, prevBookProgress);
        context.sendBroadcast(intent);
    }

    public static void notifyBookOpened(Context context, String bookID) {
        Intent intent = new Intent(BOOK_OPENED_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookID);
        context.sendBroadcast(intent);
    }

    public static void notifyReadingBook(Context context, String bookID) {
        Intent intent = new Intent(BOOK_READING_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookID);
        context.sendBroadcast(intent);
    }

    /**
     * Passes 1.0 as the previous progress, so every close sent through this overload reports a
     * previous progress of 1.0 whatever the real value was.
     */
    @Deprecated
    public static void notifyBookClosed(Context context, String bookID, boolean isFinished) {
        notifyBookClosed(context, bookID, isFinished, 1.0);
    }

    public static void notifyBookClosed(Context context, String bookID, boolean isFinished, double previousProgress) {
        Intent intent = new Intent(BOOK_CLOSED_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookID);
        intent.putExtra(BOOK_FINISHED_INTENT_PARAM, isFinished);
        intent.putExtra(PREV_BOOK_PROGRESS_INTENT_PARAM, previousProgress);
        context.sendBroadcast(intent);
    }

    /**
     * Sends the given list as-is under the book ID key. Unlike the library sync lists it is not
     * trimmed, so one broadcast carries every ID passed in.
     */
    public static void notifyNumAnnotationsChanged(Context context, ArrayList<String> bookIDs) {
        Intent intent = new Intent(BOOK_NUM_ANNOTATIONS_CHANGED_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookIDs);
        context.sendBroadcast(intent);
    }

    /**
     * The timestamp is sent as a raw long in whatever unit the caller supplies.
     */
    public static void notifyBookDateLastReadChanged(Context context, String bookID, long dateLastRead) {
        Intent intent = new Intent(BOOK_DATE_LAST_READ_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookID);
        intent.putExtra(DATE_STAMP_INTENT_PARAM, dateLastRead);
        context.sendBroadcast(intent);
    }

    public static void notifyBookAddedToLibrary(Context context, String bookID) {
        Intent intent = new Intent(BOOK_ADDED_TO_LIBRARY_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookID);
        context.sendBroadcast(intent);
    }

    /**
     * Uses the current-read keys rather than the book ID key. A null argument is stored as a null
     * extra, which a receiver's getStringExtra returns the same way as a missing one.
     */
    public static void notifyCurrentReadChanged(Context context, String newCurrentReadID,
                                                String prevCurrentReadID, String currentReadThumbnail) {
        Intent intent = new Intent(CURRENT_READ_CHANGED_ACTION);
        intent.putExtra(NEW_CURRENT_READ_INTENT_PARAM, newCurrentReadID);
        intent.putExtra(PREV_CURRENT_READ_INTENT_PARAM, prevCurrentReadID);
        intent.putExtra(THUMBNAIL_INTENT_PARAM, currentReadThumbnail);
        context.sendBroadcast(intent);
    }

    /**
     * Both flags are attached on every call; the second parameter is stored under the
     * reset-sync-time key.
     */
    public static void notifyRecommendationsChanged(Context context, boolean isSynced, boolean shouldResotreSyncTime) {
        Intent intent = new Intent(RECOMMENDATIONS_CHANGED_ACTION);
        intent.putExtra(RECOMMENDATIONS_IS_SYNCED_INTENT_PARAM, isSynced);
        intent.putExtra(SHOULD_RESET_RECOMMENDATIONS_SYNC_TIME_INTENT_PARAM, shouldResotreSyncTime);
        context.sendBroadcast(intent);
    }

    /**
     * Shares RECOMMENDATIONS_CHANGED_ACTION with notifyRecommendationsChanged, but always marks
     * the data unsynced and omits the reset flag, so a receiver reading that flag gets its default
     * value. The removed ID extra is what sets this case apart.
     */
    public static void notifyRecommendationRemoved(Context context, String removedRecId) {
        Intent intent = new Intent(RECOMMENDATIONS_CHANGED_ACTION);
        intent.putExtra(RECOMMENDATIONS_IS_SYNCED_INTENT_PARAM, false);
        intent.putExtra(REMOVED_RECOMMENDATION_ID_INTENT_PARAM, removedRecId);
        context.sendBroadcast(intent);
    }

    /**
     * The array goes through the Parcelable[] overload of putExtra, so receivers read it back with
     * getParcelableArrayExtra.
     */
    public static void notifyFlowTilesChanged(Context context, Parcelable[] changedContentSearchParams){
        Intent intent = new Intent(TILE_UPDATED_ACTION);
        intent.putExtra(TILE_UPDATE_SEARCH_PARAMS_PARAM, changedContentSearchParams);
        context.sendBroadcast(intent);
    }

    /**
     * Wraps the single ID in a one-element list, so the award action always carries a list and
     * never a bare String.
     */
    public static void notifyAwardEarned(Context context, String achievementId) {
        ArrayList<String> achievementIds = new ArrayList<String>();
        achievementIds.add(achievementId);
        notifyAwardsEarned(context, achievementIds);
    }

    public static void notifyAwardsEarned(Context context, ArrayList<String> achievementIds) {
        Intent intent = new Intent(AWARD_EARNED_ACTION);
        intent.putExtra(ACHIEVEMENT_ID_INTENT_PARAM, achievementIds);
        context.sendBroadcast(intent);
    }

    /**
     * Carries no extras; the action alone tells receivers that the tile table changed.
     */
    public static void notifyFlowTileTableChanged(Context context){
        Intent intent = new Intent(TILE_TABLE_CHANGED_ACTION);
        context.sendBroadcast(intent);
    }

    /**
     * Both ID lists are trimmed to at most MAX_INTENT_IDS entries, and a null list becomes an
     * empty one, so receivers always get a non-null list for each.
     */
    public static void notifyLibrarySyncFinished(Context context, int numTotalItems, ArrayList<String> newVolumeIds, ArrayList<String> deletedVolumeIds, boolean isMagazineUser) {
        Intent intent = new Intent(LIBRARY_SYNC_FINISHED_ACTION);
        intent.putExtra(LIBRARY_SYNC_TOTAL_ITEMS, numTotalItems);
        intent.putExtra(LIBRARY_SYNC_NEW_VOLUME_IDS, limitIds(newVolumeIds, MAX_INTENT_IDS));
        intent.putExtra(LIBRARY_SYNC_DELETED_VOLUME_IDS, limitIds(deletedVolumeIds, MAX_INTENT_IDS));
        intent.putExtra(LIBRARY_SYNC_MAGAZINE_USER, isMagazineUser);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the last maxSize entries as a new ArrayList. With 250 IDs and a maxSize of 100 the
     * start is 150, so entries 150 through 249 are kept. With 40 IDs the start is max(-60, 0) = 0,
     * so all 40 are kept. A null input gives an empty list rather than null.
     */
    private static ArrayList<String> limitIds(ArrayList<String> ids, int maxSize) {
        ArrayList<String> returnIds;
        if (ids == null) {
            returnIds = new ArrayList<String>();
        } else {
            int startPosition = Math.max(ids.size() - maxSize, 0);
            // subList returns a view backed by the caller's list. Copying it into a fresh
            // ArrayList detaches the result from later changes to the input and gives putExtra a
            // serializable list.
            returnIds = new ArrayList<String>(ids.subList(startPosition, ids.size()));
        }
        return returnIds;
    }

    /**
     * Sends two broadcasts in order: the shelf sync first, then the content sync with an empty ID
     * list. Receivers of the content action therefore get an empty list rather than a missing
     * extra.
     */
    public static void notifyShelfAndContentsSyncFinished(Context context, String shelfId) {
        notifyShelfSyncFinished(context, shelfId);
        notifyShelfContentSyncFinished(context, shelfId, new ArrayList<String>());
    }

    public static void notifyShelfSyncFinished(Context context, String shelfId) {
        Intent intent = new Intent(SHELF_SYNC_FINISHED_ACTION);
        intent.putExtra(SHELF_ID_EXTRA, shelfId);
        context.sendBroadcast(intent);
    }

    /**
     * The content ID list is attached untrimmed, unlike the library sync lists.
     */
    public static void notifyShelfContentSyncFinished(Context context, String shelfId, ArrayList<String> contentIds) {
        Intent intent = new Intent(SHELF_CONTENT_SYNC_FINISHED_ACTION);
        intent.putExtra(SHELF_ID_EXTRA, shelfId);
        intent.putExtra(SHELF_CONTENT_IDS_EXTRA, contentIds);
        context.sendBroadcast(intent);
    }

    /**
     * The new ID goes under the same SHELF_ID_EXTRA key the sync actions use, and the old one
     * under its own key. This lets receivers move anything keyed by the old shelf ID over to the
     * new one.
     */
    public static void notifyShelfIdChanged(Context context, String oldShelfId, String newShelfId) {
        Intent intent = new Intent(SHELF_ID_CHANGED_ACTION);
        intent.putExtra(SHELF_ID_EXTRA, newShelfId);
        intent.putExtra(OLD_SHELF_ID_EXTRA, oldShelfId);
        context.sendBroadcast(intent);
    }

    /**
     * The list type names and the sync flag let receivers tell additions made during a library
     * sync from other additions. The removal method below uses the same three keys.
     */
    public static void notifyBookAddedToList(Context context, String bookId, ArrayList<String> bookListTypeNames, boolean isFromLibrarySync) {
        Intent intent = new Intent(BOOK_ADDED_TO_LIST_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookId);
        intent.putExtra(BOOK_LIST_TYPE_NAMES_PARAM, bookListTypeNames);
        intent.putExtra(FROM_LIBRARY_SYNC, isFromLibrarySync);
        context.sendBroadcast(intent);
    }

    public static void notifyBookRemovedFromList(Context context, String bookId, ArrayList<String> bookListTypeNames, boolean isFromLibrarySync) {
        Intent intent = new Intent(BOOK_REMOVED_FROM_LIST_ACTION);
        intent.putExtra(BOOK_ID_INTENT_PARAM, bookId);
        intent.putExtra(BOOK_LIST_TYPE_NAMES_PARAM, bookListTypeNames);
        intent.putExtra(FROM_LIBRARY_SYNC,  isFromLibrarySync);
        context.sendBroadcast(intent);
    }

    /**
     * The tracking name key is shared with the two context menu actions; only this action also
     * carries a position, as an int.
     */
    public static void notifyTileOpened(Context context, String trackingName, int trackingPosition) {
        Intent intent = new Intent(TILE_OPENED_ACTION);
        intent.putExtra(TILE_TRACKING_NAME, trackingName);
        intent.putExtra(TILE_TRACKING_POSITION, trackingPosition);
        context.sendBroadcast(intent);
    }

    public static void notifyTileContextMenuOpened(Context context, String tileName) {
        Intent intent = new Intent(TILE_CONTEXT_MENU_OPENED_ACTION);
        intent.putExtra(TILE_TRACKING_NAME, tileName);
        context.sendBroadcast(intent);
    }

    /**
     * The tile name uses the same tracking key as the other tile actions, and the chosen item goes
     * under its own key.
     */
    public static void notifyTileContextMenuItemSelected(Context context, String tileName, String itemName) {
        Intent intent = new Intent(TILE_CONTEXT_MENU_ITEM_SELECTED_ACTION);
        intent.putExtra(TILE_TRACKING_NAME, tileName);
        intent.putExtra(ITEM_TRACKING_NAME, itemName);
        context.sendBroadcast(intent);
    }

    /**
     * Sends the selected filter type under TILE_FILTER_PARAM with the filter tile click action.
     */
    public static void notifyTileFilterChanged(Context context, String type) {
        Intent intent = new Intent(FILTER_TILE_CLICKED_ACTION);
        intent.putExtra(TILE_FILTER_PARAM, type);
        context.sendBroadcast(intent);
    }

    /**
     * Like the tile table notice, this action carries no extras.
     */
    public static void notifyAddInitialTiles(Context context) {
        Intent intent = new Intent(TILE_ADD_INITIAL_TILES);
        context.sendBroadcast(intent);
    }
}
