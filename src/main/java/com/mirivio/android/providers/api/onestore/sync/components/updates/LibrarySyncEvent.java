package com.mirivio.android.providers.api.onestore.sync.components.updates;

/**
 * An event of a library sync, carrying one object.
 */
public abstract class LibrarySyncEvent<T> {
    private final T mEventObject;

    protected LibrarySyncEvent(T eventObject) {
        mEventObject = eventObject;
    }

    public T get() {
        return mEventObject;
    }
}
