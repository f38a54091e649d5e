/*
 * Buffers sync events converted by a filter function and hands the whole batch to a saver action
 * in one call. Callers feed events through collectEvent, then call saveSyncObjects to pass along
 * everything gathered so far.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;

import java.util.ArrayList;
import java.util.Collection;

import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Helper class for collecting sync event objects and saving them all at once.
 */
class SyncEventCollectorAndSaver<K> {
    private final Func1<LibrarySyncEvent<?>, K> mEventFilter;
    private final Collection<K> mSyncObjects;
    private final Action1<Collection<K>> mSyncObjectsSaver;

    SyncEventCollectorAndSaver(Func1<LibrarySyncEvent<?>, K> eventFilter,
                               Action1<Collection<K>> syncObjectsSaver) {
        mEventFilter = eventFilter;
        mSyncObjects = new ArrayList<>();
        mSyncObjectsSaver = syncObjectsSaver;
    }

    void collectEvent(LibrarySyncEvent<?> syncEvent) {
        // The filter both selects and converts: a null result drops the event, and any other value
        // is queued in arrival order.
        K object = mEventFilter.call(syncEvent);
        if (object != null) {
            mSyncObjects.add(object);
        }
    }

    void saveSyncObjects() {
        // The same list is passed each time and is never cleared here, so a second call hands the
        // saver every earlier object again plus any added since.
        mSyncObjectsSaver.call(mSyncObjects);
    }
}
