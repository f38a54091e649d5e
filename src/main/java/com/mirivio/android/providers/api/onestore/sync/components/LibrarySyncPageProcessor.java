package com.mirivio.android.providers.api.onestore.sync.components;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.providers.api.onestore.sync.ContentsSynced;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncPage;
import com.mirivio.android.util.RxHelper;

import java.util.List;

import javax.inject.Inject;

import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Reads from a queue of library sync pages and saves the 'Syncable Entities' from the item into the DB.
 */
final class LibrarySyncPageProcessor {

    @Inject LibrarySyncBridge mBridge;
    @Inject LibrarySyncPageParser mParser;
    @Inject LibrarySyncStatsAccumulator mStatsAccumulator;
    private Subscription mSavingSubscription;

    /**
     * Must run after LibrarySyncTask has built its injector; otherwise injector() returns null and
     * this call throws NullPointerException.
     */
    LibrarySyncPageProcessor() {
        // Perform injections
        LibrarySyncTask.injector().inject(LibrarySyncPageProcessor.this);
    }

    /**
     * Connect to the pages received queue. This is safe to be called when previously connected.
     * In that case, previous connects will be cancelled.
     */
    void connect() {
        // Start by releasing if previously connected.
        release();
        // connect.
        init();
    }

    private void init() {
        // Null pages and pages with a null or empty item list are dropped, so they are neither
        // saved nor reported through onPageSaved. The subscription is kept so release() can end
        // it.
        mSavingSubscription = mBridge.onNewItem()
                                     .onBackpressureBuffer()    // Buffers items when the downstream subscribers can't process
                                                                // them as fast as they are emitted.
                                     .subscribeOn(Schedulers.io())
                                     .filter(page -> page != null && (page.getPageItems() != null && !page.getPageItems().isEmpty()))
                                     //maps a LibrarySyncPage item to ContentsSynced item
                                     .map(this::saveAndReportSaveSuccess)
                                     .subscribe(this::accountForPageData,
                                                this::handleError,
                                                this::handleCompletion
                                     );
    }

    /**
     * onPageSaved is called only after the parser returns. If saving throws, the error goes to
     * handleError and ends the stream, so no later pages are saved.
     */
    final ContentsSynced saveAndReportSaveSuccess(LibrarySyncPage syncPage) {
        final ContentsSynced contentsSynced = mParser.saveAndReturnSyncedContents(syncPage);
        mBridge.onPageSaved(syncPage);
        return contentsSynced;
    }

    final void accountForPageData(ContentsSynced syncedContents) {
        mStatsAccumulator.accountFor(syncedContents);
    }

    /**
     * An error ends the stream, so handleCompletion is not called after this.
     */
    final void handleError(Throwable throwable) {
        Log.e(LibrarySyncPageProcessor.class.getSimpleName(), "Error while saving a sync item", throwable);
        mBridge.onSaveFailed();
    }

    final void handleCompletion() {
        mBridge.onSaveCompleted();
    }

    /**
     * Pages emitted after this are not saved until connect() is called again.
     */
    void release() {
        RxHelper.unsubscribe(mSavingSubscription);
    }

    List<String> getAccumulatedContentIdsAdded() {
        return mStatsAccumulator.getAccumulatedContentIdsAdded();
    }

    List<String> getAccumulatedContentIdsRemoved() {
        return mStatsAccumulator.getAccumulatedContentIdsRemoved();
    }
}
