package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.api.onestore.sync.components.updater.modules.BookAddEventListener;
import com.mirivio.android.providers.api.onestore.sync.components.updater.modules.LibrarySyncUpdateListener;
import com.mirivio.android.providers.api.onestore.sync.components.updater.modules.SubsSyncEventsListener;

import dagger.Module;
import dagger.Provides;

/**
 * Each SET method adds one element to the Set<LibrarySyncUpdateListener> binding, and each is
 * scoped with PerSync.
 */
@Module
final class LibrarySyncUpdaterModulesProvider {
    @PerSync
    @Provides(type = Provides.Type.SET)
    LibrarySyncUpdateListener subsEventListener(){
        return new SubsSyncEventsListener();
    }

    @PerSync
    @Provides(type = Provides.Type.SET)
    LibrarySyncUpdateListener bookAddEventListener(){
        return new BookAddEventListener();
    }
}
