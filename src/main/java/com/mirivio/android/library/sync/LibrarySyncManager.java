/*
 * Singleton that decides whether a library sync should run and exposes sync events as RxJava
 * streams. Every entry point reaches the three-argument doLibrarySyncIfPossible, which checks
 * sign-in, connectivity (skipped in demo builds) and the time since the last sync. When a sync is
 * declined, the shared event subject is returned, preceded by a canceled or error status.
 * Otherwise doLibrarySync cancels any running task, starts a new LibrarySyncTask, forwards its
 * events into the shared subject, and returns them followed by that subject. The task field is
 * read and written only inside synchronized methods.
 */
package com.mirivio.android.library.sync;

import static com.garridex.readerlibrary.util.DateUtil.getStandardDate;
import static com.mirivio.android.providers.settings.SettingsProvider.LongPrefs.SETTINGS_LAST_LIBRARY_SYNC_TIME;
import static com.mirivio.android.providers.settings.SettingsProvider.LongPrefs.SETTINGS_LIBRARY_SYNC_TIMEOUT;
import static com.mirivio.android.util.RxHelper.errorAction;

import com.fernandocejas.frodo.annotation.RxLogObservable;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;
import com.mirivio.android.providers.api.onestore.sync.components.LibrarySyncTask;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.RxHelper;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public final class LibrarySyncManager {

    private static final String TAG = "Library Sync";

    public static final LibrarySyncManager INSTANCE = new LibrarySyncManager();

    /**
     * A serialized PublishSubject, so events pushed from different threads are delivered one at a
     * time. Subscribers see only events emitted after they subscribe.
     */
    private final Subject<LibrarySyncEvent<?>, LibrarySyncEvent<?>> mEventsQueue;

    /**
     * The current task, or null when none has started or after it was cancelled.
     */
    private LibrarySyncTask syncTask;

    private LibrarySyncManager() {
        mEventsQueue = PublishSubject.<LibrarySyncEvent<?>>create().toSerialized();
    }

    /**
     * @return true if sync is currently in progress.
     */
    public synchronized boolean isSyncInProgress() {
        return syncTask != null && syncTask.isSyncInProgress();
    }

    /**
     * Start sync if the user is signed in, connected, and enough time has passed since the previous sync. A sync
     * already in progress is cancelled and restarted.
     *
     * @return the stream of LibrarySyncEvents for this sync.
     */
    public synchronized Observable<LibrarySyncEvent<?>> doLibrarySyncIfNeeded() {
        return doLibrarySyncIfPossible(false);
    }

    /**
     * Start sync if the user is signed in and connected, regardless of the previous sync time. A sync already in
     * progress is cancelled and restarted.
     *
     * @return the stream of LibrarySyncEvents for this sync.
     */
    public synchronized Observable<LibrarySyncEvent<?>> doLibrarySyncIfPossible() {
        return doLibrarySyncIfPossible(true);
    }

    public Observable<LibrarySyncEvent<?>> doLibrarySyncIfPossible(final boolean ignorePrevSyncTime) {
        return doLibrarySyncIfPossible(ignorePrevSyncTime, 0, true);
    }

    /**
     * Forces a sync and shows a toast on the UI thread when the first event is
     * SYNC_FINISHED_ERROR. Because the sync is forced, a signed-out or offline user gets that
     * error status first. The same observable is returned for the caller's own use.
     */
    public Observable<LibrarySyncEvent<?>> doLibrarySyncWithErrorToast() {
        final Observable<LibrarySyncEvent<?>> queue = doLibrarySyncIfPossible();
        queue
            .first()
            .map(event -> event instanceof LibrarySyncStatusChangedEvent &&
                ((LibrarySyncStatusChangedEvent)event).get() == LibrarySyncStatus.SYNC_FINISHED_ERROR)
            .filter(notStarted -> notStarted)
            .compose(RxHelper.getAsyncToUiTransformer())
            .subscribe(notStarted -> UIHelper.INSTANCE.showMessageToast(R.string.library_sync_failed_title), errorAction(TAG, "Error displaying toast message"));
        return queue;
    }

    public Observable<Boolean> doLibrarySyncAndTrackContentsAdded(String contentId) {
        return new SyncContentsTracker(contentId).doLibrarySyncAndTrackContentsAdded();
    }

    public Observable<LibrarySyncEvent<?>> doLibrarySyncIfPossible(final boolean ignorePrevSyncTime,
                                                                   final long customTimeout, final boolean allowNotifications) {

        // A forced sync that cannot run reports an error, while an automatic one reports that it
        // was canceled.
        final LibrarySyncStatus failureStatus = ignorePrevSyncTime ?
            LibrarySyncStatus.SYNC_FINISHED_ERROR : LibrarySyncStatus.SYNC_FINISHED_CANCELED;
        final Observable queue;
        if (UserProvider.getInstance().isAnonymousUser()) {
            Log.d(TAG, "not signed in so don't sync");
            queue = mEventsQueue.startWith(new LibrarySyncStatusChangedEvent(failureStatus));
        } else if (!LiveContentRepository.getInstance().isConnected() && !DemoHelper.isDemoVersion()) {
            Log.d(TAG, "not connected so don't sync");
            queue = mEventsQueue.startWith(new LibrarySyncStatusChangedEvent(failureStatus));
        } else if (SettingsHelper.getInstance().hasCompletedSuccessfulLibrarySync() && !ignorePrevSyncTime &&
            isNotTimeToSync(customTimeout) && !SubscriptionProvider.getInstance().isLibrarySyncNeeded()) {

            // The sync is skipped only when a successful sync has already happened, it was not
            // forced, the timeout has not elapsed, and subscriptions do not need a sync.
            Log.d(TAG, "too soon to sync again");
            queue = mEventsQueue.startWith(new LibrarySyncStatusChangedEvent(LibrarySyncStatus.SYNC_FINISHED_CANCELED));
        } else {
            Log.d(TAG, "starting library sync");
            queue = doLibrarySync(allowNotifications, ignorePrevSyncTime);
        }

        return queue;
    }

    private boolean isNotTimeToSync(long customTimeout) {
        boolean notTimeToSync = true;

        // A positive customTimeout replaces the stored timeout. For example, with customTimeout
        // 60000 and 90000 elapsed since the last sync, 90000 >= 60000, so the result is false and
        // the sync may run.
        if (customTimeout > 0) {
            if (getTimeSincePrevSync() >= customTimeout) {
                notTimeToSync = false;
            }
        } else if (getTimeSincePrevSync() >= SETTINGS_LIBRARY_SYNC_TIMEOUT.get()) {
            notTimeToSync = false;
        }

        return notTimeToSync;
    }

    @RxLogObservable
    private synchronized Observable<LibrarySyncEvent<?>> doLibrarySync(boolean allowNotifications, boolean ignorePrevSyncTime) {
        final Observable<LibrarySyncEvent<?>> queue;

        // Demo builds run no task. They fire the sync intents and report success at once.
        if (DemoHelper.isDemoVersion()) {
            DemoHelper.fireSyncIntents(Application.getContext());
            queue = mEventsQueue.startWith(new LibrarySyncStatusChangedEvent(LibrarySyncStatus.SYNC_FINISHED_SUCCESS));
        } else {
            if (syncTask != null && syncTask.isSyncInProgress()) {
                cancelCurrentSyncTask();
            }

            syncTask = new LibrarySyncTask(allowNotifications, ignorePrevSyncTime);
            // replay().autoConnect() starts the sync on the first subscription (the next line) and
            // caches its events, so the caller's subscription does not start the task a second
            // time.
            final Observable<LibrarySyncEvent<?>> syncEvents = syncTask.startSync().replay().autoConnect();
            // Errors are logged here instead of being passed into the shared subject, which keeps
            // that subject open for later syncs.
            syncEvents.subscribe(mEventsQueue::onNext, errorAction(TAG, "Error doing library sync"));

            // This sync's events are replayed to a caller that subscribes late, and the shared
            // stream follows them, so callers also receive events from later syncs.
            queue = syncEvents.concatWith(mEventsQueue);
        }

        return queue;
    }

    public synchronized void cancelCurrentSyncTask() {
        if (syncTask != null) {
            // The field is cleared after cancelling, so isSyncInProgress reports false until a new
            // task starts.
            syncTask.cancelSync();
            syncTask = null;
        }
    }

    public long getTimeSincePrevSync() {
        // Elapsed time since the stored last sync time, in the units of getStandardDate, compared
        // against the timeouts above.
        return getStandardDate() - SETTINGS_LAST_LIBRARY_SYNC_TIME.get();
    }

    public Observable<LibrarySyncEvent<?>> subscribeToEvents() {
        // Returns the shared subject itself: a listener receives the events of every sync after it
        // subscribes, but nothing from before.
        return mEventsQueue;
    }

}
