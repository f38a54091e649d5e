/*
 * Reacts to library sync events by firing an add-book event through the event engine for each new
 * entitlement marked as in the library; all other event types are ignored.
 */
package com.mirivio.android.providers.api.onestore.sync.components.updater.modules;

import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.NewEntitlementEvent;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;

/**
 * Listener for getting new entitlements and firing the add book event
 */
public final class BookAddEventListener implements LibrarySyncUpdateListener {

    @Override
    public void accept(LibrarySyncEvent<?> librarySyncEvent) {
        if (!(librarySyncEvent instanceof NewEntitlementEvent)) {
            return;
        }

        // A new entitlement that is not in the library produces no event.
        if (((NewEntitlementEvent) librarySyncEvent).getEntitlement().isInLibrary()) {
            EventEngineHelper.INSTANCE.fireAddBookEvent(((NewEntitlementEvent) librarySyncEvent).getContent());
        }
    }
}
