package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;

import javax.inject.Inject;

import rx.Observable;

/**
 * Starts, cancels and reports one library sync run. Each object can start only once.
 */
public final class LibrarySyncTask {
    // Injector shared by the sync components of the currently started sync task.
    private static LibrarySyncComponentsInjector mInjector;

    @Inject LibrarySyncBridge mBridge;

    private final boolean mAllowNotifications;
    private final boolean mIgnorePreviousSyncTime;

    // volatile, since startSync() and isSyncInProgress() can be called from different threads.
    private volatile boolean mSyncStarted;

    public LibrarySyncTask(boolean allowNotifications, boolean ignorePreviousSyncTime) {
        mAllowNotifications = allowNotifications;
        mIgnorePreviousSyncTime = ignorePreviousSyncTime;
    }

    /**
     * Returns null before any startSync() and after cancelSync(). It is static, so starting
     * another task replaces the injector that every component uses.
     */
    static LibrarySyncComponentsInjector injector() {
        return mInjector;
    }

    /**
     * Start the Library Sync task. This returns an observable on which client can subscribe for
     * library sync progress events.
     *
     * This can be called only once for each LibrarySyncTask object. Trying to call this more than
     * once will throw an exception. If you wish to run library sync again, create a new LibrarySyncTask
     * item and then startSync() that.
     *
     * @return An Observable on which client can register to receive library sync events.
     */
    public Observable<LibrarySyncEvent<?>> startSync() {
        //TODO: Make this thread-safe.
        if (mSyncStarted) {
            throw new IllegalStateException(
                    "startSync() cannot be called twice on the same object. Please create a new" +
                            " LibrarySyncTask to start library sync");
        }

        // The injector must exist before mBridge.startSync(), because sync components inject
        // themselves through injector() when they are constructed.
        createComponentAndInject();

        // Start sync.
        mSyncStarted = true;
        mBridge.startSync();

        return mBridge.getEventsQueue();
    }

    /**
     * Cancel (stop) the library sync, if in progress.
     */
    public void cancelSync() {
        // Nothing to cancel if sync hasn't started.
        if (mSyncStarted) {
            mBridge.stopSync(LibrarySyncStatus.SYNC_FINISHED_CANCELED);
            mInjector = null;
        }
    }

    /**
     * Check if a sync is currently in progress.
     *
     * @return true if a sync is in progress, false otherwise.
     */
    public boolean isSyncInProgress() {
        // mBridge is injected only in startSync(). Checking mSyncStarted first keeps this and
        // cancelSync() from touching a null bridge.
        return mSyncStarted && !mBridge.isFinished();
    }

    private void createComponentAndInject() {
        // A new component for every start, carrying both flags into the module.
        mInjector = DaggerLibrarySyncComponentsInjector.builder()
                                                       .librarySyncModule(new LibrarySyncModule(
                                                               mIgnorePreviousSyncTime,
                                                               mAllowNotifications))
                                                       .build();
        mInjector.inject(LibrarySyncTask.this);
    }
}
