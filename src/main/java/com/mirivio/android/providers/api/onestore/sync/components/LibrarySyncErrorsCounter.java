package com.mirivio.android.providers.api.onestore.sync.components;

/**
 * Counts the fetch and save failures of one sync. The sync goes on after a failure until
 * MAX_ERRORS failures have been counted.
 */
final class LibrarySyncErrorsCounter {
    private static final int MAX_ERRORS = 3;

    private int mErrors;

    synchronized boolean addErrorAndReturnShouldContinueSync() {
        mErrors++;
        return mErrors < MAX_ERRORS;
    }
}
