/*
 * Runs the follow-up work after a library sync ends. It always records the sync time. When the
 * sync succeeded, it also records the success time, notifies listeners of the added and removed
 * content ids, and runs a chain of follow-up syncs: first-sync setup, profile, ratings, reviews,
 * social data and tags. That chain sits in one try block, so an exception skips the remaining
 * steps and is logged rather than rethrown. Current reads, available subscriptions and unsynced
 * entitlements are updated for every finish reason. mBridge supplies the content ids accumulated
 * during the sync.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.providers.NextReadsProvider;
import com.mirivio.android.providers.RatingProvider;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.InitializationManager;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.tasteprofile2014.TasteProfileHelper;
import com.mirivio.android.util.RxHelper;

import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

import rx.Observable;
import rx.schedulers.Schedulers;

final class LibrarySyncPostTasksHandler {
    /**
     * When true, the ratings and reviews fetch runs regardless of the configured interval, and the
     * user profile load is forced.
     */
    private final boolean mIgnorePreviousSyncTime;

    @Inject LibrarySyncBridge mBridge;

    /**
     * mBridge is filled by the injector that LibrarySyncTask.startSync() creates and cancelSync()
     * sets to null, so constructing this handler outside a started sync calls inject on null and
     * throws NullPointerException.
     */
    LibrarySyncPostTasksHandler(boolean ignorePreviousSyncTime) {
        // Perform injections
        LibrarySyncTask.injector().inject(LibrarySyncPostTasksHandler.this);
        mIgnorePreviousSyncTime = ignorePreviousSyncTime;
    }

    /**
     * Perform tasks that need to be done after library sync is finished.
     *
     * @param finishReason reason why library sync has finished, e.g. successfully.
     */
    void doPostExecuteTasks(LibrarySyncStatus finishReason) {
        // One timestamp is used for the last-sync time, the week comparison and the success time,
        // so all three agree exactly.
        final long currentTimeInMilliSeconds = DateUtil.getStandardDate();
        // Saved for every finish reason, including failure and cancellation.
        saveSyncTime(currentTimeInMilliSeconds);

        if (finishReason == LibrarySyncStatus.SYNC_FINISHED_SUCCESS) {
            // True selects the one-time setup steps below and also forces the social sync
            // regardless of the week check.
            final boolean isFirstSuccessfulSync = !SettingsHelper.getInstance().hasCompletedSuccessfulLibrarySync();
            // Social sync runs when the last successful sync is more than a week old.
            final boolean shouldDoSocialSync = (currentTimeInMilliSeconds - SettingsProvider.LongPrefs.SETTINGS_LAST_SUCCESSFUL_SYNC_TIME.get()) > DateUtil.MILLISECONDS_IN_WEEK;

            // Saved only after shouldDoSocialSync is computed, so the week check compares against
            // the previous successful sync, not this one.
            saveSuccessfulSyncTime(currentTimeInMilliSeconds);
            // Fired before the follow-up tasks, so listeners get the added and removed ids even if
            // a later step throws.
            fireLibrarySyncFinishedEvent();

            // The steps run in order on the calling thread. The first exception skips every later
            // step in this block, but the updates after the block still run.
            try {
                if (isFirstSuccessfulSync) {
                    InitializationManager.getInstance().fetchInitializationResources(true);
                    RecommendationProvider.getInstance().syncRecommendations(true);
                    cleanupTempEntitlements();
                }

                syncUserProfileIfNeeded();
                TasteProfileHelper.processPostLibrarySync();
                RatingProvider.getInstance().sendRatingsForUser();
                fetchRatingsAndReviewsIfNeeded();
                SocialRequestHelper.getInstance().getUserAnnotations();
                // Example: the previous success was 10 days ago, so the difference exceeds a week
                // and the social reading and stats sync run. At 2 days ago they are skipped unless
                // this is the first successful sync.
                if (shouldDoSocialSync || isFirstSuccessfulSync) {
                    SocialRequestHelper.getInstance().syncSocialReading();
                    SocialRequestHelper.getInstance().syncStatsAndAwards();
                }
                // Fetches replies only for the content ids added during this sync.
                SocialContentProvider.getInstance().fetchAllRepliesToCommentsForCurrentUser(mBridge.getAccumulatedContentIdsAdded());
                NextReadsProvider.getInstance().fetchAndDownloadRelatedReads();
                TagsProvider.getInstance().pushChanges();
                notifyTagsSyncFinished();
            } catch (Exception e) {
                Log.e("Library Sync", "Library Sync complete with errors", e);
            }
        }

        // Reached for every finish reason, and also after an exception in the success block.
        updateCurrentReads();
        updateAvailableSubscriptionsIfNeeded();
        BookHelper.sendUnsyncedEntitlements();
    }

    /** Removes the short cover entitlements and notifies listeners of their removal. */
    private void cleanupTempEntitlements() {
        // The deleted ids are copied into a new list and reported as removed content, with null
        // passed in place of an added list.
        Collection<String> deletedContentIds = EntitlementsDbProvider.getInstance().deleteShortCoverEntitlementsAndReturnContentIds();
        BookDataContentChangedNotifier.notifyLibrarySyncFinished(Application.getContext(), 0, null, new ArrayList<>(deletedContentIds), TagsProvider.shouldHaveMagazines());
    }

    private void saveSyncTime(long currentTimeInMilliSeconds) {
        SettingsProvider.LongPrefs.SETTINGS_LAST_LIBRARY_SYNC_TIME.put(currentTimeInMilliSeconds);
    }

    private void saveSuccessfulSyncTime(long currentTimeInMilliSeconds) {
        SettingsProvider.LongPrefs.SETTINGS_LAST_SUCCESSFUL_SYNC_TIME.put(currentTimeInMilliSeconds);
    }

    private void fetchRatingsAndReviewsIfNeeded() {
        // Takes its own timestamp rather than reusing the sync time. Example: with an interval of
        // one hour and a last fetch two hours ago, the difference exceeds the interval and both
        // fetches run.
        long currentTimeInMilliSeconds = DateUtil.getStandardDate();
        long timeSinceLastSync = currentTimeInMilliSeconds - SettingsProvider.LongPrefs.SETTINGS_LAST_USER_RATINGS_AND_REVIEWS_SYNC_TIME.get();
        if (mIgnorePreviousSyncTime || timeSinceLastSync > DebugPrefs.getInstance().getUserRatingsAndReviewsInterval()) {
            ReviewsProvider.getInstance().syncReviewsForUser();
            RatingProvider.getInstance().getUserRatings();
        }
    }

    private void syncUserProfileIfNeeded() {
        if (DeviceFactory.INSTANCE.allowKoboLove()) {
            // Forced when this sync added any content or when previous sync times are ignored;
            // otherwise the load decides for itself.
            boolean force = !mBridge.getAccumulatedContentIdsAdded().isEmpty() || mIgnorePreviousSyncTime;
            Log.d("Library Sync", "Syncing User Profile post library sync - forced: " + force);
            UserProvider.getInstance().loadProfileSynchronously(force);
        }
    }

    private void fireLibrarySyncFinishedEvent() {
        // Passes copies of the accumulated added and removed id lists, with 0 as the second
        // argument.
        BookDataContentChangedNotifier.notifyLibrarySyncFinished(
                Application.getContext(),
                0, new ArrayList<>(mBridge.getAccumulatedContentIdsAdded()), new ArrayList<>(mBridge.getAccumulatedContentIdsRemoved()), TagsProvider.shouldHaveMagazines());
    }

    private void updateCurrentReads() {
        // The callable returns null only because fromCallable needs a value. The work runs on the
        // io scheduler, so doPostExecuteTasks returns without waiting, and errors go to the
        // subscriber built by RxHelper.emptySafeSubscriber with this class's tag and message.
        Observable.fromCallable(() -> {
                    CurrentReadHelper.getInstance().onCurrentReadChanged();
                    return null;
                })
                  .subscribeOn(Schedulers.io())
                  .subscribe(RxHelper.emptySafeSubscriber(LibrarySyncPostTasksHandler.class.getSimpleName(), "Error while updating current reads"));
    }

    private void updateAvailableSubscriptionsIfNeeded() {
        SubscriptionProvider.getInstance().updateAvailableSubscriptionsIfNeeded();
    }

    /** Notifies listeners that the tags and their contents finished syncing. */
    private void notifyTagsSyncFinished() {
        // Sends one shelf-sync-finished notification with an empty string, then one
        // content-finished notification per user tag, each with an empty list.
        Collection<Shelf> userTags = TagsProvider.getInstance().getUserTags();
        BookDataContentChangedNotifier.notifyShelfSyncFinished(Application.getContext(),"");
        for(Shelf shelf : userTags){
            BookDataContentChangedNotifier.notifyShelfContentSyncFinished(Application.getContext(), shelf.getId(), new ArrayList<>());
        }
    }

}
