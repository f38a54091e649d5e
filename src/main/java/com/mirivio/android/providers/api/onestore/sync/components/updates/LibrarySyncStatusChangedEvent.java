/*
 * Sync event that carries a status; isFinished is true for any of the three finish states, and
 * isFinishedSuccessfully is true only for SYNC_FINISHED_SUCCESS.
 */
package com.mirivio.android.providers.api.onestore.sync.components.updates;

import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;

public class LibrarySyncStatusChangedEvent extends LibrarySyncEvent<LibrarySyncStatus> {

    public LibrarySyncStatusChangedEvent(LibrarySyncStatus status) {
        super(status);
    }

    public boolean isFinished() {
        return get().isFinished();
    }

    public boolean isFinishedSuccessfully() {
        return get() == LibrarySyncStatus.SYNC_FINISHED_SUCCESS;
    }
}
