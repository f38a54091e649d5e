package com.mirivio.android.providers.api.onestore.sync.components.updates;

/**
 * Pushed after the events of each sync page.
 */
public class EndOfPageEvent extends LibrarySyncEvent<Void> {

    public EndOfPageEvent() {
        super(null);
    }
}
