/*
 * Turns app broadcasts into inserts, updates and deletes of rows in a tile table, one kind of tile
 * per row type (current read, recent read, award, stat, review, pulse, news and others). onReceive
 * drops the broadcast for anonymous users or when Application.isKoboAndNotZeus() is false.
 * Otherwise it picks a branch by action and builds an UpdateRunnable, a TileUpdater that is also a
 * Runnable, whose run() reads the intent extras and calls TileUpdater helpers such as updateTile,
 * deleteTile and addBookTile with one timestamp taken on receipt. Every runnable goes to one
 * shared single-thread executor, so tile changes run one at a time in arrival order. notifyChanges
 * is called only after run() returns normally. Actions not listed here schedule nothing.
 */
package com.mirivio.android.koboflow;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.external.TileDataContentContract;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.RSSFeedEntry;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.helpers.LocalDataHelper;
import com.mirivio.android.providers.RSSFeedsProvider;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.TileDataDbProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.enums.ReviewSort;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.receivers.LocaleChangedReceiver;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.data.ChapterSocialReadingDataUpdateHandler;
import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.readinglife.awardsengine.AwardsProvider;
import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.readinglife.statsengine.Stat;
import com.mirivio.android.readinglife.statsengine.StatType;
import com.mirivio.android.readinglife.statsengine.StatsProvider;
import com.mirivio.android.reviews.ReviewsList;
import com.mirivio.android.sideloading.ImportSideLoadedItemsTask;
import com.mirivio.android.social.CommentHelper;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.tasteprofile2014.TasteProfileHelper;
import com.mirivio.android.util.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TileDataBroadcastReceiver extends BroadcastReceiver {

    /**
     * Built when the class loads from Application.getContext(), so that context must already exist
     * by then; the same string is matched in onReceive to rebuild a monthly stat tile.
     */
    public static final String UPDATE_STAT_TILE_ACTION        = Application.getContext().getPackageName() + ".UpdateStatTile";
    /**
     * Caps how many new-book tiles one import or library sync adds: 5 when IS_KOBO_DEVICE is true,
     * otherwise 3.
     */
    static final int MAX_NEW_BOOK_TILES = Application.IS_KOBO_DEVICE ? 5 : 3;
    private static final String LOG_TAG = TileDataBroadcastReceiver.class.getSimpleName();
    /**
     * Created on the first broadcast that passes the user check; the login, logout and clear-data
     * branch uses it to wipe the whole table.
     */
    private TileDataDbProvider database;
    /**
     * Builds the ContentValues for each tile kind; the runnables reach it through
     * TileDataBroadcastReceiver.this.
     */
    final TileFactory factory = new TileFactory();

    /**
     * Static, so every receiver instance shares it; being single-threaded means two tile updates
     * never overlap.
     */
    private static ExecutorService executor;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Checked before anything is created or scheduled, so a rejected broadcast costs nothing.
        if (UserProvider.getInstance().isAnonymousUser() || !Application.isKoboAndNotZeus())
            return;
        if (database == null) {
            database = new TileDataDbProvider(context);
        }
        String action = intent.getAction();
        // Read on the main thread at receipt, not when the executor gets to the task, so all tiles
        // written for this broadcast share one time even if the queue is backed up.
        final long date = System.currentTimeMillis();
        final UpdateRunnable changes;
        // The new current book loses its recent-read tile so it is not shown twice, the
        // current-read tile is rebuilt (no id, flag true), and the previous book regains a
        // recent-read tile.
        if (action.equals("com.mirivio.android.tw.currentReadChangedAction")) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    // Id of the book that just became the current read; an empty or missing value
                    // skips the delete.
                    String currentReadId = intent.getStringExtra("VOLUME");

                    if (!TextUtils.isEmpty(currentReadId))
                        deleteTile(TileDataContentContract.TILE_DATA_TYPE_RECENT_READ, currentReadId, false, 0);
                    updateCurrentRead(null, true, date);

                    String oldCurrentReadId = intent.getStringExtra("PREV_VOLUME");
                    if (!TextUtils.isEmpty(oldCurrentReadId)) {

                        LibraryItem<Content> oldCurrentRead = SaxLiveContentProvider.getInstance().getLibraryItem(oldCurrentReadId);
                        // A previous book that is no longer in reading status, for example
                        // finished, gets no recent-read tile.
                        if (oldCurrentRead != null && oldCurrentRead.getReadingStatus().isReading()){
                            updateRecentRead(oldCurrentRead, true, date);

                        }
                    }
                }
            };

        } else if (action.equals("com.mirivio.android.tw.BookProgressChanged")) {
            changes = new UpdateRunnable(context) {

                @Override
                public void run() {
                    String bookId = intent.getStringExtra("ContentID");

                    // Each progress step refreshes both the recent-read and current-read tile for
                    // that book.
                    updateRecentRead(bookId, false, date);
                    updateCurrentRead(bookId, false, date);

                    double bookProgress = intent.getDoubleExtra("BOOK_PROGRESS_INTENT_PARAM", 0d);
                    double prevBookProgress = intent.getDoubleExtra("PREV_BOOK_PROGRESS_INTENT_PARAM", 0d);

                    // only trigger the auxiliary tiles if the user has crossed over the line we need
                    boolean triggerAuxiliaries = bookProgress >= 0.7 && prevBookProgress < 0.7;

                            // The flag is true only on the step that crosses 0.7: prev 0.65 and
                            // now 0.72 gives true, while prev 0.75 and now 0.80 gives false, so
                            // the auxiliary tiles fire once per crossing; it is passed for both
                            // flags.
                            updateAuxiliaryTiles(context, bookId, triggerAuxiliaries, triggerAuxiliaries, date);
                }
            };
        } else if (action.equals("com.mirivio.android.tw.NumAnnotationsChanged")) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    // Each id in the list refreshes both reading tiles, in the opposite order to
                    // the progress branch.
                    List<String> contentIds = intent.getStringArrayListExtra("ContentID");
                    for (String contentId : contentIds) {
                        updateCurrentRead(contentId, false, date);
                        updateRecentRead(contentId, false, date);
                    }
                }
            };
            
        } else if (action.equals("com.mirivio.android.tw.BookAddedToLibrary")) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    String bookId = intent.getStringExtra("ContentID");
                    // Goes through getContentProvider() so a subclass can swap the lookup.
                    LibraryItem<Content> content = TileDataBroadcastReceiver.this.getContentProvider().getLibraryItem(bookId);
                    addBookTile(date, content);
                }
            };
        } else if (action.equals("com.mirivio.android.tw.BookClosed")) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    String bookId = intent.getStringExtra("ContentID");
                            // Closing a book removes both its reading tiles before the auxiliary
                            // tiles are considered.
                            deleteTile(TileDataContentContract.TILE_DATA_TYPE_RECENT_READ, bookId, false, 0);

                            deleteTile(TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ, bookId, false, 0);

                    // only trigger the auxiliary tiles if the user has crossed over the line we need
                    double prevBookProgress = intent.getDoubleExtra("PREV_BOOK_PROGRESS_INTENT_PARAM", 0d);
                    // Unlike the progress branch this tests only the old value: 0.7 gives true and
                    // 0.69 gives false; the second flag is always true here.
                    boolean triggerAuxiliaries = prevBookProgress >= 0.7;
                            updateAuxiliaryTiles(context, bookId, triggerAuxiliaries, true, date);

                }
            };
        } else if (action.equals("com.mirivio.android.tw.RecommendationsChangedAction")) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    // A missing extra is read as not synced.
                    boolean isSynced = intent.getBooleanExtra("RECOMMENDATIONS_IS_SYNCED_INTENT_PARAM", false);
                    updateRecommendationsTile(context, date, isSynced);
                }
            };
        } else if (action.equals(SaxLiveContentProvider.VOLUME_REMOVED_FROM_LIBRARY_ACTION)) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    String bookId = intent.getStringExtra("ContentID");
                    // Removal from the library clears every tile kept for that book id.
                    deleteBookTiles(bookId);
                }
            };
        } else if (action.equals(ImportSideLoadedItemsTask.VOLUMES_IMPORTED_ACTION)) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    // The extra is cast unchecked to a list of ids; the lookup result decides the
                    // order of the tiles added.
                    List<String> bookIDs = (List<String>) intent.getSerializableExtra("ContentIDs");
                    List<LibraryItem<Content>> volumes = TileDataBroadcastReceiver.this.getContentProvider().getLibraryItemsById(bookIDs);

                    // Stops at the cap or the end of the list: with 7 imported books and a cap of
                    // 3, only the first 3 get tiles.
                    for (int i = 0; i < MAX_NEW_BOOK_TILES && i < volumes.size(); i++) {
                        LibraryItem<Content> volume = volumes.get(i);
                        addBookTile(date, volume);
                    }
                }
            };
        } else if (action.equals("com.mirivio.android.tw.LibrarySyncFinishedAction")) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    // The flag is set before any tile is built, so this first-sync build runs at
                    // most once, even if a later step throws.
                    if (!SettingsProvider.BooleanPrefs.SETTINGS_HAS_BUILT_INITIAL_TILE_TABLE.get()) {
                        // first library sync, should build tiles
                        SettingsProvider.BooleanPrefs.SETTINGS_HAS_BUILT_INITIAL_TILE_TABLE.put(true);
                        LibraryItem<? extends Content> currentRead = CurrentReadHelper.getInstance().getCurrentRead();
                        // The current read is added with flag true; other books bookmarked past
                        // their first page get flag false.
                        addBookTiles(context, currentRead, true, date);

                        List<LibraryItem<Content>> libraryItems = TileDataBroadcastReceiver.this.getContentProvider().getLibraryItemsById(TileDataBroadcastReceiver.this.getContentProvider().getLibraryContentIDs());
                        for (LibraryItem<Content> libraryItem : libraryItems) {
                            // Null entries from the lookup are skipped.
                            if (libraryItem==null) continue;
                            if (libraryItem.isBookmarkedNotAtFirstPage()) {
                                // Skips the current read, which already got its tiles above.
                                if (currentRead == null || !currentRead.getId().equals(libraryItem.getId()))
                                    addBookTiles(context, libraryItem, false, date);
                            }
                        }
                    }

                    // New and deleted ids from this sync; the deleted list may be absent and is
                    // null-checked before use.
                    List<String> bookIDs = (List<String>) intent.getSerializableExtra("LIBRARY_SYNC_NEW_VOLUME_IDS");
                    List<String> deletedBookIds = (List<String>) intent.getSerializableExtra("LIBRARY_SYNC_DELETED_VOLUME_IDS");
                    List<LibraryItem<Content>> volumes = TileDataBroadcastReceiver.this.getContentProvider().getLibraryItemsById(bookIDs);

                    // newest bookmark first
                    Set<LibraryItem<Content>> sortedVolumes = new TreeSet<LibraryItem<Content>>(new Comparator<LibraryItem<Content>>() {
                        @Override
                        public int compare(LibraryItem<Content> lhs, LibraryItem<Content> rhs) {
                            // rhs minus lhs puts the later bookmark first: lhs dated 100 and rhs
                            // dated 200 gives 100, so compare returns 1 and the 200 item comes
                            // first.
                            long difference = rhs.getBookmark().getDate() - lhs.getBookmark().getDate();
                            if (difference < 0) {
                                return -1;
                            } else if (difference > 0) {
                                return 1;
                            } else {
                                // Equal dates fall back to the id, because a TreeSet treats a zero
                                // result as a duplicate and would drop one of two books bookmarked
                                // at the same time.
                                return lhs.getId().compareTo(rhs.getId());
                            }
                        }
                    });
                    sortedVolumes.addAll(volumes);

                    LibraryItem<? extends Content> currentRead = CurrentReadHelper.getInstance().getCurrentRead();
                    String currentReadId = null;
                    if (currentRead != null) {
                        currentReadId = currentRead.getId();
                    }

                    int newBookCount = 0;
                    // Walks newest bookmark first, writing each book as a recent-read row with an
                    // added-to-library tile.
                    for (LibraryItem<Content> content : sortedVolumes) {
                        // The current read is skipped and not counted, so with a cap of 3 and the
                        // current read sorted first, the next three books still get tiles.
                        if (TextUtils.equals(content.getId(), currentReadId)) {
                            continue;
                        }
                        ContentValues values = TileDataBroadcastReceiver.this.factory.getAddedToLibraryTile(date, content);
                        updateTile(TileDataContentContract.TILE_DATA_TYPE_RECENT_READ, content.getId(), false, 0, values, true);
                        // Pre-increment makes the loop stop right after the tile that reaches the
                        // cap.
                        if (++newBookCount == MAX_NEW_BOOK_TILES) {
                            break;
                        }
                    }

                    // Deleted volumes lose all their tiles after the new ones are written.
                    if (deletedBookIds != null) {
                        for (String volumeId : deletedBookIds) {
                            deleteBookTiles(volumeId);
                        }
                    }
                }
            };
        } else if (action.equals("com.mirivio.android.tw.UserRatingChanged") ||
                action.equals("com.mirivio.android.tw.ReviewPostedAction") ||
                action.equals("com.mirivio.android.tw.ReviewDeletedAction")) {
            // Rating and review changes re-run the auxiliary tiles with the first flag true and
            // the second false.
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    String bookId = intent.getStringExtra("ContentID");
                    updateAuxiliaryTiles(context, bookId, true, false, date);
                }
            };
        } else if (action.equals("com.mirivio.android.tw.AwardEarnedAction")) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {

                    // Each achievement id is handled on its own; a failure is logged and the loop
                    // goes on with the next id.
                    ArrayList<String> achievementIds = intent.getStringArrayListExtra("ACHIEVEMENT_ID_INTENT_PARAM");
                    for (String achievementId : achievementIds) {
                        try {
                            AwardType type = AwardType.fromAchievementId(achievementId);
                            Award award = AwardsProvider.instance().getAward(type);

                            // An id with no matching award adds no tile.
                            if (award != null) {
                                // The tile is stamped with the award's earned date, not the
                                // broadcast time, and keyed by achievement id so a repeat updates
                                // the same row.
                                ContentValues values = TileDataBroadcastReceiver.this.factory.getAwardTile(award, award.getDateEarned());
                                updateTile(TileDataContentContract.TILE_DATA_TYPE_AWARD, achievementId, false, 0, values, true);
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Could not get award type.", e);
                        }
                    }
                }
            };
        } else if (action.equals(SessionManager.LOGIN_ACTION) ||
                   action.equals(SessionManager.LOGOUT_ACTION) ||
                   action.equals(LocalDataHelper.CLEAR_LOCAL_DATA_ACTION)) {

            // delete all current tiles and rebuild them
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    // 1. clear out all the tiles
                    TileDataBroadcastReceiver.this.database.clear();

                    // Observers are told right after the wipe, before the initial tiles are added
                    // back.
                    BookDataContentChangedNotifier.notifyFlowTileTableChanged(context);

                    // 2. add the initial tiles back in, only keeping tiles newer than the cutoff
                    SettingsProvider.LongPrefs.SETTINGS_TILE_CUTOFF.put(date);

                    // Initial tiles are added on the executor thread with the same timestamp as
                    // the cutoff.
                    addInitialTiles(context, date);

                    // slow-ish actions off main thread: compute merch list tiles.
                    new StatelessAsyncTask() {
                        @Override
                        protected void doTask() {
                            // A separate TileUpdater with its own notifyChanges, since the outer
                            // runnable's notification may already have run before this task
                            // finishes.
                            TileUpdater updater = new TileUpdater(context);
                            updater.updateMerchListTiles(date, true);
                            updater.notifyChanges(context);
                        }
                    }.submit();

                }
            };
        } else if (action.equals(LocaleChangedReceiver.LOCALE_CHANGED_ACTION)) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    // no need to actually rerun anything, just send changed notification
                    BookDataContentChangedNotifier.notifyFlowTileTableChanged(context);
                }
            };

        } else if (action.equals(RSSFeedsProvider.KOBO_NEWS_SYNCED_ACTION)) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {

                    // The synced feed entries are passed straight to the news tile update.
                    ArrayList<RSSFeedEntry> entries = (ArrayList<RSSFeedEntry>) intent.getSerializableExtra("RSS_FEED_ENTRIES_INTENT_PARAM");
                    updateNewsTiles(entries);
                }
            };

        } else if (action.equals("com.mirivio.android.tw.BookOpened")) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    String bookId = intent.getStringExtra("ContentID");
                    // Looks up a single-item list and takes its first element.
                    LibraryItem<Content> libraryItem = SaxLiveContentProvider.getInstance().getLibraryItemsById(Collections.singletonList(bookId)).get(0);

                    // only preview books get a review tile here
                    if (libraryItem.isPreview()) {
                        // The saved reviews give a tile right away; the synced list then updates
                        // the same tile type and book id with fresh data. Both fetch up to 100
                        // reviews sorted by most likes.
                        ReviewsList reviews = ReviewsProvider.getInstance().getSavedReviewsForVolume(bookId, ReviewSort.MOST_LIKES, 100);
                        updateReviewTile(context, date, bookId, libraryItem.getContent(), reviews);

                        reviews = ReviewsProvider.getInstance().syncReviewsForVolume(bookId, 100, ReviewSort.MOST_LIKES);
                        updateReviewTile(context, date, bookId, libraryItem.getContent(), reviews);
                    }
                }

                // Uses the top review unless it belongs to the current user, then falls back to
                // the second: [mine, other] shows other, [mine] alone shows no tile.
                void updateReviewTile(Context context, long date, String bookId, Content content, ReviewsList reviews) {

                    //japan app doesn't use review tiles
                            if (!Application.IS_JAPAN_APP && !reviews.getReviews().isEmpty()) {
                        Review review = reviews.getReviews().get(0);

                        //show me the most upvoted non-user review
                        if (TextUtils.equals(review.getUserId(), UserProvider.getInstance().getUser().getUserID())) {
                            review = null;

                            if (reviews.getReviews().size() > 1) {
                                review = reviews.getReviews().get(1);
                            }
                        }

                        if (review != null) {
                            // The count passed is the number of reviews in the list, at most 100
                            // here.
                            ContentValues values = TileDataBroadcastReceiver.this.factory.getPopularReviewTile(context, content, review, reviews.getReviews().size(), date);
                            updateTile(TileDataContentContract.TILE_DATA_TYPE_POPULAR_REVIEW, bookId, false, 0, values, true);
                        }
                    }
                }

            };

        } else if (action.equals(UPDATE_STAT_TILE_ACTION)) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {

                    // get data from intent
                    int year = intent.getIntExtra("STAT_TILE_YEAR_PARAM", 0);
                    // The month is compared with Calendar.MONTH below, so it is zero-based; year Y
                    // and month M give the stat id "Y.M".
                    int month = intent.getIntExtra("STAT_TILE_MONTH_PARAM", 0);

                    // get data from stats
                    String id = year + "." + month;

                    // number of books finished
                    Stat booksFinished = StatsProvider.instance().getStat(StatType.STAT_TYPE_FINISHED_BOOKS_THIS_MONTH, ContentType.Volume, id);

                    // time read
                    Stat secondsRead = StatsProvider.instance().getStat(StatType.STAT_TYPE_READING_TIME_THIS_MONTH, ContentType.Volume, id);
                    // A missing stat counts as zero finished books.
                    int booksFinishedInt = 0;
                    if (booksFinished != null) {
                        booksFinishedInt = booksFinished.getTotalCount();
                    }

                    // A missing stat counts as zero seconds read.
                    long secondsReadLong = 0;
                    if (secondsRead != null) {
                        secondsReadLong = secondsRead.getTimeElapsed();
                    }

                    // A month with no finished books and no reading time gets no tile.
                    if (booksFinishedInt > 0 || secondsReadLong > 0) {

                        // get the reference calendar
                        GregorianCalendar today = DateUtil.getCalendar();
                        int thisYear = today.get(Calendar.YEAR);
                        int thisMonth = today.get(Calendar.MONTH);

                        Calendar dateStamp;

                        // if it's the current month
                        if (thisYear == year && thisMonth == month) {
                            // The current month is stamped now, so its tile stays up to date as
                            // the month goes on.
                            dateStamp = today;
                        } else {
                            // otherwise use last day of month
                            dateStamp = new GregorianCalendar(year, month, 1, 23, 59, 59);
                            // A past month is stamped at 23:59:59 on its last day: month 1
                            // (February) in a non-leap year has a maximum of 28, giving the 28th.
                            int lastDay = dateStamp.getActualMaximum(Calendar.DAY_OF_MONTH);
                            dateStamp.set(Calendar.DATE, lastDay);
                        }

                        // update tile
                        ContentValues values = TileDataBroadcastReceiver.this.factory.getStatsTile(id, booksFinishedInt, secondsReadLong, dateStamp.getTimeInMillis());
                        // Keyed by the "Y.M" id, so sending the same month again overwrites its
                        // tile.
                        updateTile(TileDataContentContract.TILE_DATA_TYPE_STAT, id, false, 0, values, true);
                    }
                }

            };

        } else if (action.equals(FacebookHelper.FACEBOOK_LOGIN_SUCCESSFUL)) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    // Once that login succeeds, the login prompt tile for that login type is
                    // removed.
                    deleteTile(TileDataContentContract.TILE_DATA_TYPE_LOGIN_PROMPT, LoginPromptType.FACEBOOK.name(), false, 0);
                }
            };

        } else if (action.equals(ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_ACTION)) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    // update pulse tiles for replies to the current user
                    HashMap<Comment, Boolean> repliesToCurrentUser = (HashMap<Comment, Boolean>) intent.getSerializableExtra("REPLIES_TO_CURRENT_USER_INTENT_PARAM");
                    // A missing or empty map means there is nothing to change.
                    if (repliesToCurrentUser == null || repliesToCurrentUser.isEmpty()) return;
                    for (Map.Entry<Comment, Boolean> entry : repliesToCurrentUser.entrySet()) {

                        Comment reply = entry.getKey();
                        // True means the reply was deleted.
                        Boolean isDeleted = entry.getValue();
                        
                        // hide tile if reply was deleted
                        if (!isDeleted) {
                            // A live reply adds or refreshes a pulse tile keyed by its cloud id,
                            // built from the reply and its local volume.
                            Content volume = SaxLiveContentProvider.getInstance().getLocalContent(reply.getVolumeID());
                            ContentValues values = TileDataBroadcastReceiver.this.factory.getPulseTile(volume, reply);
                            updateTile(TileDataContentContract.TILE_DATA_TYPE_PULSE, reply.getCloudId(), false, 0, values, true);

                        } else {
                            deleteTile(TileDataContentContract.TILE_DATA_TYPE_PULSE, reply.getCloudId(), false, 0);

                        }
                    }
                }
            };

        } else if (action.equals(CommentHelper.COMMENT_DELETED_ACTION)) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    Comment deletedComment = (Comment) intent.getSerializableExtra("COMMENT_INTENT_PARAM");
                    // Only a top-level comment is handled: the pulse tiles of every stored reply
                    // to it are removed.
                    if (deletedComment != null && !deletedComment.isReply()) {
                        
                        // comment was deleted. remove tiles associated with replies to this comment
                        final Collection<Comment> replies = SocialContentProvider.getInstance().getRepliesToCommentByCloudId(deletedComment.getCloudId());
                        for (Comment comment : replies) {
                            deleteTile(TileDataContentContract.TILE_DATA_TYPE_PULSE, comment.getCloudId(), false, 0);
                        }
                    }
                }
            };

        } else if (action.equals(CommentHelper.REPLIES_DELETED_ACTION)) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    ArrayList<Comment> deletedReplies = (ArrayList<Comment>) intent.getSerializableExtra("REPLIES_INTENT_PARAM");
                    // Each deleted reply removes the pulse tile keyed by its cloud id.
                    if (deletedReplies != null && !deletedReplies.isEmpty()) {
                        for (Comment comment : deletedReplies) {
                            deleteTile(TileDataContentContract.TILE_DATA_TYPE_PULSE, comment.getCloudId(), false, 0);
                        }
                    }
                }
            };

        } else if (action.equals(UserProvider.LOADED_USER_PROFILE)) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    // Only a change notification is sent; no rows are touched.
                    BookDataContentChangedNotifier.notifyFlowTileTableChanged(context);
                }
            };
        } else if (action.equals(TasteProfileHelper.TASTE_PROFILE_QUESTIONS_ACTION)) {
            changes = new UpdateRunnable(context) {
                @Override
                public void run() {
                    // check to see if every prompt has been answered. if so, no tile is needed
                    boolean isComplete = intent.getBooleanExtra("TASTE_PROFILE_QUESTIONS_IS_COMPLETE_INTENT_PARAM", false);
                    // A finished profile deletes the tile with a null id; an unfinished,
                    // undismissed one adds or refreshes it; an unfinished but dismissed one is
                    // left as it is.
                    if (isComplete) {
                        // no more questions, remove taste profile tile if it is present
                        deleteTile(TileDataContentContract.TILE_DATA_TYPE_TASTE_PROFILE, null, false, 0);

                    } else if (!SettingsProvider.BooleanPrefs.SETTINGS_IS_TASTE_PROFILE_TILE_DISMISSED.get()) {
                        // only show tile if user has not dismissed it
                        ContentValues values = TileDataBroadcastReceiver.this.factory.getTasteProfileTile(date);
                        updateTile(TileDataContentContract.TILE_DATA_TYPE_TASTE_PROFILE, null, false, 0, values, true);
                    }
                }
            };

        } else {
            // Unknown actions fall through to here and nothing is scheduled.
            changes = null;
        }

        if (changes != null) {
            // Created on the first broadcast that produces work.
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            // run() comes before notifyChanges; if run() throws, the error is logged,
            // notifyChanges is skipped, and the exception does not leave the task.
            executor.execute(() -> {
                try {
                    changes.run();
                    changes.notifyChanges(context);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Can't update tiles table.", e);

                }
            });
        }
    }

    /**
     * A hook subclasses can override; the current-read, book-opened and pulse branches call
     * SaxLiveContentProvider.getInstance() directly, so an override does not reach them.
     */
    protected SaxLiveContentProvider getContentProvider() {
        return SaxLiveContentProvider.getInstance();
    }

    /**
     * An inner class so each anonymous subclass can reach the receiver's factory, database and
     * getContentProvider(), while TileUpdater provides the tile helpers and notifyChanges.
     */
    abstract class UpdateRunnable extends TileUpdater implements Runnable {

        public UpdateRunnable(Context context) {
            super(context);
        }
    }
}
