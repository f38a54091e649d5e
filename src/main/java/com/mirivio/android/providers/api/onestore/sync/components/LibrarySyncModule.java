/*
 * Supplies each sync collaborator by constructing a new object on every call. The @PerSync scope
 * lets the injector cache one result per method, so one injector yields one of each collaborator.
 * The two constructor flags are fixed for the module's life and reach only the notifier and the
 * post-task handler.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.api.onestore.sync.components.updater.modules.LibrarySyncUpdateListener;

import dagger.Module;
import dagger.Provides;

import java.util.Set;

@Module
class LibrarySyncModule {

    /**
     * Passed unchanged to LibrarySyncPostTasksHandler and read nowhere else in this class.
     */
    private final boolean mIgnorePreviousSyncTime;
    private final boolean mAllowNotifications;

    LibrarySyncModule(boolean ignorePreviousSyncTime, boolean allowNotifications) {
        mIgnorePreviousSyncTime = ignorePreviousSyncTime;
        mAllowNotifications = allowNotifications;
    }

    @PerSync
    @Provides
    LibrarySyncBridge bridge() {
        return new LibrarySyncBridge();
    }

    @PerSync
    @Provides
    LibrarySyncPageFetcher fetcher() {
        return new LibrarySyncPageFetcher();
    }

    @PerSync
    @Provides
    LibrarySyncUpdater updater(Set<LibrarySyncUpdateListener> plugins) {
        return new LibrarySyncUpdater(plugins);
    }

    @PerSync
    @Provides
    LibrarySyncNotifier notifier() {
        return new LibrarySyncNotifier(mAllowNotifications);
    }

    @PerSync
    @Provides
    LibrarySyncErrorsCounter counter() { return new LibrarySyncErrorsCounter(); }

    @PerSync
    @Provides
    LibrarySyncPageParser parser() {
        return new LibrarySyncPageParser();
    }

    @PerSync
    @Provides
    LibrarySyncPageProcessor processor() { return new LibrarySyncPageProcessor(); }

    @PerSync
    @Provides
    LibrarySyncPostTasksHandler handler() {
        return new LibrarySyncPostTasksHandler(mIgnorePreviousSyncTime);
    }

    @PerSync
    @Provides
    LibrarySyncStatsAccumulator accumulator() {
        return new LibrarySyncStatsAccumulator();
    }

    @PerSync
    @Provides
    LibrarySyncTokenMaintainer token() {
        return new LibrarySyncTokenMaintainer();
    }
}
