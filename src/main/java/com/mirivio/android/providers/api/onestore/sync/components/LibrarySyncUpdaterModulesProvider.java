/*
 * Supplies the two listeners that make up the Set<LibrarySyncUpdateListener> binding. A set of
 * that type is what LibrarySyncUpdater copies in its constructor, and it forwards every pushed
 * event and the final stop event to each listener in it. Adding a listener means adding another
 * method here.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.api.onestore.sync.components.updater.modules.BookAddEventListener;
import com.mirivio.android.providers.api.onestore.sync.components.updater.modules.LibrarySyncUpdateListener;
import com.mirivio.android.providers.api.onestore.sync.components.updater.modules.SubsSyncEventsListener;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

/**
 * Each @IntoSet method adds one element to the Set<LibrarySyncUpdateListener> binding, and each is
 * scoped with PerSync.
 */
@Module
final class LibrarySyncUpdaterModulesProvider {
    @PerSync
    @Provides
    @IntoSet
    LibrarySyncUpdateListener subsEventListener(){
        return new SubsSyncEventsListener();
    }

    @PerSync
    @Provides
    @IntoSet
    LibrarySyncUpdateListener bookAddEventListener(){
        return new BookAddEventListener();
    }
}
