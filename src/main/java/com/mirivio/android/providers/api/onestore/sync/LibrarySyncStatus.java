package com.mirivio.android.providers.api.onestore.sync;

/**
 * States a library sync reports: it started, or it finished in one of three ways.
 */
public enum LibrarySyncStatus {
    SYNC_STARTED,
    SYNC_FINISHED_SUCCESS,
    SYNC_FINISHED_ERROR,
    SYNC_FINISHED_CANCELED;

    public boolean isFinished() {
        return this != SYNC_STARTED;
    }
}
