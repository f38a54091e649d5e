/*
 * Coordinates one library sync. startSync injects the collaborators, opens a page queue, starts
 * the updater and begins fetching from the last saved continuation token. Fetched pages are pushed
 * into the queue that onNewItem exposes, and each saved page records its token. After a fetch or
 * save failure, fetching restarts from the last saved page while the errors counter allows it;
 * otherwise stopSync ends the run with an error status.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import com.fernandocejas.frodo.annotation.RxLogObservable;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncPage;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

final class LibrarySyncBridge {

    private Subject<LibrarySyncPage, LibrarySyncPage> mItemsQueue;
    /**
     * volatile so a thread polling isFinished sees the write from stopSync without other locking;
     * stopSync sets it before shutting any component down.
     */
    private volatile boolean isFinished;

    @Inject LibrarySyncUpdater mUpdater;
    @Inject LibrarySyncPageProcessor mProcessor;
    @Inject LibrarySyncTokenMaintainer mTokenMaintainer;
    @Inject LibrarySyncPageFetcher mFetcher;
    @Inject LibrarySyncErrorsCounter mErrorsCounter;
    @Inject LibrarySyncPostTasksHandler mPostTasksHandler;
    @Inject LibrarySyncNotifier mNotifier;

    void startSync() {
        LibrarySyncTask.injector().inject(this);
        createNewItemsQueueAndConnect();
        mUpdater.start();
        mFetcher.startFetchingPages(mTokenMaintainer.getSavedContinuationToken());
    }

    /**
     * Shutdown order: fetching stops before the processor is released, and the updater hears the
     * reason last, after the post-execute tasks have run with the same reason.
     */
    void stopSync(LibrarySyncStatus reason) {
        isFinished = true;
        mFetcher.stopFetching();
        mProcessor.release();
        mNotifier.stop();
        mPostTasksHandler.doPostExecuteTasks(reason);
        mUpdater.stop(reason);
    }

    @RxLogObservable
    Observable<LibrarySyncPage> onNewItem() {
        return mItemsQueue;
    }

    /**
     * mItemsQueue is null until startSync runs, so a page pushed before then throws
     * NullPointerException.
     */
    void onNewPageFetched(LibrarySyncPage syncPage) {
        mItemsQueue.onNext(syncPage);
    }

    void onFetchFailed() {
        if (mErrorsCounter.addErrorAndReturnShouldContinueSync()) {
            mFetcher.restartFetchingFrom(mTokenMaintainer.getSavedContinuationToken());
        } else {
            stopSync(LibrarySyncStatus.SYNC_FINISHED_ERROR);
        }
    }

    void onFetchCompleted() {
        mItemsQueue.onCompleted();
    }

    void onPageSaved(LibrarySyncPage savedPage) {
        mTokenMaintainer.saveContinuationToken(savedPage.getContinuationToken());
    }

    /**
     * Unlike onFetchFailed, a save failure replaces the page queue with a fresh subject and
     * reconnects the processor before fetching again.
     */
    void onSaveFailed() {
        if (mErrorsCounter.addErrorAndReturnShouldContinueSync()) {
            createNewItemsQueueAndConnect();
            mFetcher.restartFetchingFrom(mTokenMaintainer.getSavedContinuationToken());
        } else {
            stopSync(LibrarySyncStatus.SYNC_FINISHED_ERROR);
        }
    }

    boolean isFinished() {
        return isFinished;
    }

    void onSaveCompleted() {
        stopSync(LibrarySyncStatus.SYNC_FINISHED_SUCCESS);
    }

    private void createNewItemsQueueAndConnect() {
        // toSerialized lets onNext be called from several threads without overlapping emissions. A
        // PublishSubject delivers a page only to subscribers present when the page is pushed.
        mItemsQueue = PublishSubject.<LibrarySyncPage>create().toSerialized();
        mProcessor.connect();
    }

    List<String> getAccumulatedContentIdsAdded() {
        return mProcessor.getAccumulatedContentIdsAdded();
    }

    List<String> getAccumulatedContentIdsRemoved() {
        return mProcessor.getAccumulatedContentIdsRemoved();
    }

    Observable<LibrarySyncEvent<?>> getEventsQueue() {
        return mUpdater.getEventQueue();
    }
}
