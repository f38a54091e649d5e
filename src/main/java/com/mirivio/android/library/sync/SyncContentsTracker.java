/*
 * Starts a library sync and reduces its event stream to one Boolean: whether the content with the
 * given revision id shows up in the library. takeFirst keeps the first event that either carries
 * an in-library entitlement with that id or reports the sync finished successfully. map then turns
 * the entitlement case into true and the finished case into false. If the stream ends with
 * neither, the Observable completes without emitting an item.
 */
package com.mirivio.android.library.sync;

import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ReadableEntitlementHoldingEvent;

import rx.Observable;
import rx.schedulers.Schedulers;

final class SyncContentsTracker {

    private final String mContentId;

    SyncContentsTracker(String contentId) {
        this.mContentId = contentId;
    }

    Observable<Boolean> doLibrarySyncAndTrackContentsAdded() {
        // subscribeOn moves the subscription to the IO scheduler, so starting the sync does not
        // block the caller's thread.
        return LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible()
                .subscribeOn(Schedulers.io())
                .takeFirst(this::filter)
                .map(this::map);
    }

    final boolean filter(LibrarySyncEvent<?> event) {
        ReadableEntitlement entitlement = null;
        if (event instanceof ReadableEntitlementHoldingEvent) {
            entitlement = ((ReadableEntitlementHoldingEvent) event).getEntitlement();
        } else if (event instanceof LibrarySyncStatusChangedEvent &&
                ((LibrarySyncStatusChangedEvent)event).isFinishedSuccessfully()) {
            return true;
        }

        // Only entitlement-holding events can match here. Other event types, and status events
        // that are not a successful finish, return false and are skipped.
        return (entitlement != null && entitlement.isInLibrary() && mContentId.equals(entitlement.mRevisionId));
    }

    final boolean map(LibrarySyncEvent<?> event) {
        // Only events that passed filter reach here, so any non-status event is a matching
        // entitlement and yields true, while a status event means the sync ended without finding
        // the content.
        return !(event instanceof LibrarySyncStatusChangedEvent);

    }
}
