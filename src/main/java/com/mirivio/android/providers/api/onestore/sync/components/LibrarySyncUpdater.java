package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;
import com.mirivio.android.providers.api.onestore.sync.components.updater.modules.LibrarySyncUpdateListener;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;

import java.util.HashSet;
import java.util.Set;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Manages the library sync task lifecycle. Pushes sync events (during sync) to rx observable.
 */
final class LibrarySyncUpdater {

    /**
     * Serialized, so several threads can push events without interleaving onNext calls.
     */
    private final Subject<LibrarySyncEvent<?>, LibrarySyncEvent<?>> mEventsQueue;
    private final Set<LibrarySyncUpdateListener> mPlugins;

    LibrarySyncUpdater(Set<LibrarySyncUpdateListener> plugins) {
        // The events queue serializes calls to onNext() made from different threads.
        mEventsQueue = PublishSubject.<LibrarySyncEvent<?>> create().toSerialized();
        // A copy, so later changes to the passed set do not change which listeners get events.
        mPlugins = new HashSet<>(plugins);   // create a copy.
    }

    /**
     * Pushes a new sync event on to the event queue, allowing subscribers to be notified.
     *
     * @param newEvent an event that occured during sync.
     */
    void pushEvent(LibrarySyncEvent<?> newEvent) {
        // Subscribers get the event before the listeners. A listener that throws stops the
        // listeners after it.
        mEventsQueue.onNext(newEvent);
        for(LibrarySyncUpdateListener listener : mPlugins) {
            listener.accept(newEvent);
        }
    }

    /**
     * Start the sync events queue, allowing events to be published.
     */
    void start() {
        // Goes only to the queue; listeners never get the start event.
        mEventsQueue.onNext(new LibrarySyncStatusChangedEvent(LibrarySyncStatus.SYNC_STARTED));
    }

    /**
     * Stop the sync events queue. This also causes the queue to complete successfully.
     *
     * This means that the observers will receive only the given final sync state event and do not
     * receive any further events.
     *
     * @param reason reason for the task to have stopped.
     */
    void stop(LibrarySyncStatus reason) {
        LibrarySyncStatusChangedEvent syncStatusChangedEvent = new LibrarySyncStatusChangedEvent(reason);
        // Pushed before onCompleted, because events pushed after completion do not reach
        // subscribers. Listeners still get this event after the queue completes.
        mEventsQueue.onNext(syncStatusChangedEvent);
        mEventsQueue.onCompleted();

        for(LibrarySyncUpdateListener listener : mPlugins) {
            listener.accept(syncStatusChangedEvent);
        }
    }

    /**
     * @return the sync task's events queue
     */
    Observable<LibrarySyncEvent<?>> getEventQueue() {
        // Subscribers get only events pushed after they subscribe; earlier ones are not replayed.
        return mEventsQueue;
    }

}
