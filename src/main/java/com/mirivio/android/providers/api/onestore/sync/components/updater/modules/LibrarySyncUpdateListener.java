package com.mirivio.android.providers.api.onestore.sync.components.updater.modules;

import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;

/**
 * Told of every event the library sync pushes, after the event queue's subscribers.
 */
public interface LibrarySyncUpdateListener {
    void accept(LibrarySyncEvent<?> librarySyncEvent);
}
